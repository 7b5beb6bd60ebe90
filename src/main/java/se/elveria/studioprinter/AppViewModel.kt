/*
 * Runs the phone side of the studio printer: it finds the studio computer, shows its greeting and
 * history, takes a typed address, uploads a file as a page, then polls that page until its preview
 * and print are done. All screen data lives in one UiState flow that every method changes by copy.
 * The address is kept in shared preferences, read at start and written whenever a find or a typed
 * address gets an answer. Control goes start, connect, loadHome; then sendUri, openPage, poll;
 * then print, which polls again until the print ends. At most one poll loop runs, because each new
 * one cancels the last.
 */
package se.elveria.studioprinter

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("studio", Context.MODE_PRIVATE)
    /**
     * The saved address is shown at once as baseUrl, before any find has confirmed that something
     * still answers there.
     */
    private val _state = MutableStateFlow(
        UiState(baseUrl = prefs.getString("address", null))
    )
    val state: StateFlow<UiState> = _state

    /**
     * Makes start launch its find once per view model; later calls return at once.
     */
    private var started = false
    /**
     * The poll loop now running. sendUri, poll and backHome cancel it before they replace it or
     * leave the page.
     */
    private var pollJob: Job? = null
    /// Only one find may run at a time.
    private val findLock = Mutex()

    fun start() {
        if (started) return
        started = true
        // Look for the computer on the network.
        viewModelScope.launch { connect() }
    }

    /// Find the computer, remember it, load what the studio page
    /// shows. If it cannot be found, the screen says so.
    private suspend fun connect(): String? = findLock.withLock {
        // Home stays on screen during a find started from refresh, so the page isn't blanked; any
        // other screen shows Finding.
        _state.update {
            it.copy(screen = if (it.screen == Screen.Home) Screen.Home else Screen.Finding)
        }
        val found = Discovery.find(
            saved = prefs.getString("address", null),
            subnet = phoneSubnet(getApplication()),
        )
        // A null result from Discovery.find is treated as nothing found.
        if (found != null) {
            prefs.edit().putString("address", found).apply()
            // baseUrl is set before loadHome, so state already names the found computer while the
            // page loads.
            _state.update { it.copy(baseUrl = found) }
            loadHome(found)
            // If we discovered a new address while in settings, don't force Home.
            if (_state.value.screen == Screen.Finding || _state.value.screen == Screen.NotFound) {
                _state.update { it.copy(screen = Screen.Home) }
            }
        } else {
            // Clearing baseUrl makes later refresh and sendUri calls start a new find.
            _state.update { it.copy(screen = Screen.NotFound, baseUrl = null) }
        }
        // Returned so sendUri can use the found address as its base.
        found
    }

    private suspend fun loadHome(base: String) = withContext(Dispatchers.IO) {
        val hello = Api.hello(base)
        val history = try {
            Api.history(base)
        } catch (e: Exception) {
            null
        }
        // A null greeting or a failed history keeps what was shown before, rather than blanking
        // it.
        _state.update {
            it.copy(
                hello = hello ?: it.hello,
                history = history ?: it.history,
            )
        }
    }

    /// Search again.
    fun tryAgain() {
        viewModelScope.launch { connect() }
    }

    fun refresh() {
        // With no known address, refresh does a full find instead.
        val base = _state.value.baseUrl ?: return tryAgain()
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            val hello = withContext(Dispatchers.IO) { Api.hello(base) }
            // A null greeting is taken as the computer no longer answering, so a new find runs;
            // otherwise the page just reloads.
            if (hello == null) connect() else loadHome(base)
            // Runs after either path, since connect and loadHome both suspend until done.
            _state.update { it.copy(loading = false) }
        }
    }

    // ---- Settings ----

    fun openSettings(open: Boolean) {
        // Opening or closing settings always clears an old address error.
        _state.update { it.copy(settingsOpen = open, addressError = null) }
    }

    /// Use a typed-in address, once something answers there.
    fun saveAddress(input: String) {
        val base = normalizeAddress(input)
        // A null from normalizeAddress means the text isn't an address this code can use.
        if (base == null) {
            _state.update { it.copy(addressError = "Type an address like 192.168.1.108") }
            return
        }
        viewModelScope.launch {
            val hello = withContext(Dispatchers.IO) { Api.hello(base) }
            if (hello == null) {
                _state.update { it.copy(addressError = "Nothing answered at that address") }
                return@launch
            }
            // The address is saved only after something answered there.
            prefs.edit().putString("address", base).apply()
            _state.update {
                it.copy(
                    screen = Screen.Home,
                    baseUrl = base,
                    hello = hello,
                    settingsOpen = false,
                    addressError = null,
                )
            }
            // History loads after the screen switches, so Home appears at once with the greeting
            // and the history fills in later.
            loadHome(base)
        }
    }

    // ---- Sending a page ----

    fun sendUri(uri: Uri, mime: String?) {
        val ctx = getApplication<Application>()
        // Prefers the resolver's type, then the caller's mime, then a generic binary type.
        val ctype = ctx.contentResolver.getType(uri) ?: mime ?: "application/octet-stream"
        // Name comes from the provider's display name, else the last path segment, else "page".
        val name = ctx.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment
            ?: "page"
        // Stops the previous page's poll, so its answers can't overwrite the new page.
        pollJob?.cancel()
        _state.update { it.copy(screen = Screen.Sending, fileName = name, sendError = null) }

        viewModelScope.launch {
            // If a find fails here, the launch just ends; connect has already shown NotFound.
            val base = _state.value.baseUrl ?: connect() ?: return@launch
            // Restores Sending, because connect may have moved the screen to Finding or Home.
            _state.update { it.copy(screen = Screen.Sending) }
            try {
                val pageId = withContext(Dispatchers.IO) {
                    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw Refused("That file couldn't be opened")
                    Api.sendPage(base, bytes, ctype, name)
                }
                // Each new page opens with one copy.
                openPage(pageId, name, copies = 1)
            } catch (e: Refused) {
                _state.update { it.copy(sendError = e.reason) }
            } catch (e: Exception) {
                _state.update { it.copy(sendError = "Couldn't reach the studio computer. Are you on the home wifi?") }
            }
        }
    }

    fun openPage(id: String, name: String, copies: Int) {
        // Resets every per-page print flag. Copies are clamped to 1..10, so 15 becomes 10 and 0
        // becomes 1.
        _state.update {
            it.copy(
                screen = Screen.Preview,
                page = Page(id, name, GETTING_READY),
                preview = null,
                copies = copies.coerceIn(1, 10),
                printSubmitted = false,
                printedBefore = false,
                printError = null,
            )
        }
        poll(id)
    }

    /**
     * Terminal means PRINTED or any status starting with "Didn't print"; null and PRINTING are
     * not.
     */
    private fun isTerminal(s: String?) = s == PRINTED || (s?.startsWith("Didn't print") == true)

    /// Keep polling until the preview is in and the print has ended
    /// either way.
    private fun poll(pageId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Without a base there is nothing to poll, and the job ends.
            val base = _state.value.baseUrl ?: return@launch
            var previewLoaded = false
            var checkedPrinting = false
            while (isActive) {
                // A failed fetch counts as no answer; the loop tries again after the delay.
                val page = try {
                    withContext(Dispatchers.IO) { Api.page(base, pageId) }
                } catch (e: Exception) {
                    null
                }
                if (page != null) {
                    // Did this page go out before? Read it once.
                    if (!checkedPrinting) {
                        checkedPrinting = true
                        // Read the print status from the first answer only, so a page that went
                        // out earlier opens marked as printed before.
                        _state.update { it.copy(printedBefore = page.printStatus != null) }
                    }
                    _state.update { it.copy(page = page) }
                    // The preview is fetched only after the page is past GETTING_READY and isn't
                    // FILE_BAD. It is retried each round until a bitmap decodes.
                    if (!previewLoaded && page.status !in listOf(GETTING_READY, FILE_BAD)) {
                        val bitmap = withContext(Dispatchers.IO) {
                            try {
                                Api.previewPng(base, pageId)
                                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        if (bitmap != null) {
                            _state.update { it.copy(preview = bitmap.asImageBitmap()) }
                            previewLoaded = true
                        }
                    }
                    val s = _state.value
                    // Example: after print, printSubmitted is true and PRINTING isn't terminal, so
                    // polling goes on until PRINTED or a "Didn't print" status arrives, even with
                    // the preview in.
                    val ready = (page.status != GETTING_READY && previewLoaded) ||
                        page.status == FILE_BAD
                    val printDone = !s.printSubmitted || isTerminal(page.printStatus)
                    if (ready && printDone) return@launch
                }
                // One second between rounds, after failed fetches too.
                delay(1000)
            }
        }
    }

    /**
     * Same 1..10 clamp as openPage.
     */
    fun setCopies(n: Int) = _state.update { it.copy(copies = n.coerceIn(1, 10)) }

    fun setColour(c: Boolean) = _state.update { it.copy(colour = c) }

    fun print() {
        // Copies and colour are taken from this snapshot, as they were when print was tapped.
        val s = _state.value
        val base = s.baseUrl ?: return
        val pageId = s.page?.pageId ?: return
        _state.update { it.copy(printError = null) }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { Api.print(base, pageId, s.copies, s.colour) }
                _state.update {
                    // PRINTING is shown locally before the first poll answer, and printSubmitted
                    // makes poll wait for a terminal status.
                    it.copy(page = it.page?.copy(printStatus = PRINTING), printSubmitted = true)
                }
                poll(pageId)
            } catch (e: Refused) {
                _state.update { it.copy(printError = e.reason) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(printError = "Couldn't reach the studio computer. Are you on the home wifi?")
                }
            }
        }
    }

    /// Clear the last print so this page can be printed again.
    fun printAgain() {
        // With printSubmitted false, poll's print check passes again; printedBefore is left as it
        // was.
        _state.update { it.copy(printSubmitted = false, printError = null) }
    }

    fun backHome() {
        // Stops polling, so the page being left can't write into state after it is cleared.
        pollJob?.cancel()
        _state.update { it.copy(screen = Screen.Home, sendError = null, page = null, preview = null) }
        // Reload the history from the studio.
        refresh()
    }
}
