/*
 * Serializable list of HistoryRow entries; a missing rows key decodes as empty.
 */
package se.elveria.studioprinter

import kotlinx.serialization.Serializable

@Serializable
data class History(val rows: List<HistoryRow> = emptyList())
