package se.elveria.studioprinter

/** The studio said no; the reason is shown as it is. */
class Refused(val reason: String) : Exception(reason)
