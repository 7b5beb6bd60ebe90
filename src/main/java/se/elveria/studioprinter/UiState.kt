/*
 * Holds screen state as one immutable value whose defaults give the starting point: the Finding
 * screen, no base URL, one copy in colour, nothing loading or submitted.
 */
package se.elveria.studioprinter

import androidx.compose.ui.graphics.ImageBitmap

/**
 * As a data class it compares by every field and gets copy for changing single fields.
 */
data class UiState(
  val screen: Screen = Screen.Finding,
  val baseUrl: String? = null,
  val hello: Hello? = null,
  val history: List<HistoryRow> = emptyList(),
  val loading: Boolean = false,
  val fileName: String = "",
  val sendError: String? = null,
  val page: Page? = null,
  val preview: ImageBitmap? = null,
  val copies: Int = 1,
  val colour: Boolean = true,
  val printSubmitted: Boolean = false,
  val printedBefore: Boolean = false,
  val printError: String? = null,
  val settingsOpen: Boolean = false,
  val addressError: String? = null,
)
