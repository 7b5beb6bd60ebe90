/*
 * Serializable record of one page; only pageId is required, and absent fields take their defaults.
 */
package se.elveria.studioprinter

import kotlinx.serialization.Serializable

@Serializable
data class Page(
    val pageId: String,
    val fileName: String = "",
    val status: String = "",
    val paper: String? = null,
    val orientation: String? = null,
    val printStatus: String? = null
)
