package se.elveria.studioprinter

import kotlinx.serialization.Serializable

/**
 * Serializes as an object with the single field pageId; visible to parsePageId in Api.kt.
 */
@Serializable
internal data class PageId(val pageId: String)
