package se.elveria.studioprinter

import kotlinx.serialization.Serializable

/** One print the studio made; printedAt is an ISO-8601 instant. */
@Serializable
data class HistoryRow(
    val pageId: String,
    val fileName: String = "",
    val copies: Int = 1,
    val printedAt: String? = null,
)
