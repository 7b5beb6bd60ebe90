/*
 * Serializable record of app name, optional version and PrinterInfo; defaults let decoding skip
 * any field.
 */
package se.elveria.studioprinter

import kotlinx.serialization.Serializable

@Serializable
data class Hello(val app: String = "", val version: String? = null, val printer: PrinterInfo? = null)
