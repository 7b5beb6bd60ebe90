package se.elveria.studioprinter

enum class Screen { Finding, NotFound, Home, Sending, Preview }
