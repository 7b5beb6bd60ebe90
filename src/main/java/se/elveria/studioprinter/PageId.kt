package se.elveria.studioprinter

import kotlinx.serialization.Serializable

/**
 * Serializes as an object with the single field pageId; visible only in this file.
 */
@Serializable
private data class PageId(val pageId: String)
