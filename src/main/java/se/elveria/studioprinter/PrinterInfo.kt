package se.elveria.studioprinter

import kotlinx.serialization.Serializable

/** The studio's printer; ink is a fraction or a percentage, read through inkFraction. */
@Serializable
data class PrinterInfo(
    val name: String = "",
    val state: String = "",
    val message: String? = null,
    val ink: Double? = null,
)
