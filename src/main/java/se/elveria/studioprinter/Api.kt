package se.elveria.studioprinter

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The studio server's HTTP API, one method per call. */
object Api {
    /** Messages spoken when the studio says no, straight from its error body. */
    private fun failure(response: HttpResult): Refused {
        // A body that isn't JSON, or has no string reason, falls back to the status code, e.g.
        // "The studio computer said no (500)".
        val reason = parseReason(response.text)
            ?: "The studio computer said no (${response.code})"
        return Refused(reason)
    }

    /**
     * GET /api/hello.
     *
     * Returns the studio info, or null when nothing answers, the call fails,
     * or the address answers but isn't the studio server.
     */
    fun hello(base: String, connectMs: Int = 4000, readMs: Int = 4000): Hello? {
        // Any failure, including a 200 whose body isn't hello JSON, reads the same as nothing
        // answering.
        try {
            val response = Http.request("$base/api/hello", connectMs = connectMs, readMs = readMs)
            if (response.code != 200) return null
            // A 200 from another service at this address still counts as no studio.
            return parseHello(response.text).takeIf { isStudio(it) }
        } catch (_: Exception) {
            return null
        }
    }

    /** GET /api/history: what the studio has printed. */
    @Throws(IOException::class, Refused::class)
    fun history(base: String): List<HistoryRow> {
        val response = Http.request("$base/api/history")
        if (response.code != 200) throw failure(response)
        return parseHistory(response.text)
    }

    /**
     * POST /api/pages: hand the studio a file, get the id of the page it made.
     *
     * The file's name travels in a header, percent-encoded so any name
     * survives; the `+` the encoder writes for a space becomes `%20`.
     */
    @Throws(IOException::class, Refused::class)
    fun sendPage(base: String, bytes: ByteArray, type: String, fileName: String): String {
        // A literal + in the name is encoded to %2B first, so the replace only touches spaces: "my
        // photo.pdf" becomes "my%20photo.pdf".
        val headers = mapOf(
            "Content-Type" to type,
            "X-File-Name" to URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"),
        )
        val response = Http.request(
            "$base/api/pages", "POST", headers, bytes, readMs = 60_000,
        )
        // Both 201 and 200 mean the studio took the file
        if (response.code != 201 && response.code != 200) throw failure(response)
        return parsePageId(response.text)
    }

    /** GET /api/pages/{id}: what the studio made of the file. */
    fun page(base: String, id: String): Page {
        val response = Http.request("$base/api/pages/$id")
        if (response.code != 200) throw failure(response)
        return parsePage(response.text)
    }

    /** GET /api/pages/{id}/preview.png: the rendered preview, null unless the studio answers 200. */
    @Throws(IOException::class)
    fun previewPng(base: String, id: String): ByteArray? {
        val response = Http.request(
            "$base/api/pages/$id/preview.png", readMs = 30_000,
        )
        // A missing preview is not an error here, unlike the other calls.
        return if (response.code == 200) response.body else null
    }

    /** POST /api/pages/{id}/print: ask the studio to print. Throws on refusal. */
    fun print(base: String, id: String, copies: Int, colour: Boolean) {
        // Two mono copies give {"copies":2,"colour":"mono"}.
        val body = """{"copies":$copies,"colour":"${if (colour) "colour" else "mono"}"}"""
            .toByteArray(Charsets.UTF_8)
        val response = Http.request(
            "$base/api/pages/$id/print", "POST",
            mapOf("Content-Type" to "application/json"),
            body,
        )
        // Both 202 and 200 mean the print was accepted
        if (response.code != 202 && response.code != 200) throw failure(response)
    }
}

/** One JSON configuration for every studio reply, lenient about what it accepts. */
val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // Where the field has a default, a null or unknown enum value takes that default rather than
    // failing the parse.
    coerceInputValues = true
}

/** Parse GET /api/hello. */
fun parseHello(text: String): Hello = json.decodeFromString(Hello.serializer(), text)

/** Parse GET /api/history. */
fun parseHistory(text: String): List<HistoryRow> =
    json.decodeFromString(History.serializer(), text).rows

/** Parse GET /api/pages/{id}. */
fun parsePage(text: String): Page = json.decodeFromString(Page.serializer(), text)

/** Parse POST /api/pages's reply; the studio names the page it made. */
fun parsePageId(text: String): String =
    json.decodeFromString(PageId.serializer(), text).pageId

/** Pull the top-level `reason` out of an error body, or null when there isn't one. */
fun parseReason(text: String): String? = try {
    (json.parseToJsonElement(text) as? JsonObject)?.get("reason")?.let { reason ->
        (reason as? JsonPrimitive)?.contentOrNull
    }
} catch (_: Exception) {
    // Text that isn't JSON lands here. A reason that is JSON null, an object or an array yields
    // null above.
    null
}

/** Is this the studio? Anything else answering at that address is not. */
fun isStudio(h: Hello): Boolean = h.app == "studio-printer"

/**
 * Accept what people type and return an `http://host:port` base, or null when
 * it isn't one.
 *
 * Accepts a bare host ("10.0.0.5"), a host with the port, or a URL with a
 * scheme; adds http and the studio's default port where they're missing and
 * drops a trailing slash.
 */
fun normalizeAddress(input: String): String? {
    val trimmed = input.trim().trimEnd('/')
    // All trailing slashes are dropped, and a space inside the address rejects it.
    if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return null
    val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        trimmed
    } else {
        "http://$trimmed"
    }
    val authority = withScheme.substringAfter("://")
    // Nothing to connect to past the scheme, or a host missing before the port
    if (authority.isEmpty() || authority.startsWith(":")) return null
    if (':' in authority) return withScheme
    return "$withScheme:$PORT"
}

/**
 * Normalise an ink level to 0..1.
 *
 * A value over 1 is read as a percentage and scaled down. Unknown in,
 * unknown out.
 */
fun inkFraction(level: Double?): Float? {
    if (level == null) return null
    // Exactly 1 means full, not 1 percent, while 50 gives 0.5 and 1.5 gives 0.015. The clamp below
    // turns negatives into 0.
    val fraction = if (level > 1.0) level / 100.0 else level
    return fraction.coerceIn(0.0, 1.0).toFloat()
}

/**
 * One line on the printer, for the shelf and the printing screen.
 *
 * The state is spelled out in studio language.
 */
fun printerLine(p: PrinterInfo?): String {
    if (p == null) return "Printer status unknown"
    val state = when (p.state) {
        "idle" -> "ready"
        "printing" -> "printing"
        "error" -> p.message?.takeIf { it.isNotBlank() } ?: "needs attention"
        "off" -> "off or asleep"
        else -> p.state.ifBlank { "unknown" }
    }
    return "${p.name.ifBlank { "Printer" }} \u00b7 $state"
}

/** Short human time for the history list: "3 Jul, 14:02". Falls back to the raw string. */
fun formatWhen(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return try {
        // Month names stay English whatever the device locale, and the time is shown in the
        // device's zone.
        DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(raw))
    } catch (_: Exception) {
        raw
    }
}

/** The studio's default port, used when an address is typed without one. */
const val PORT = 8631

const val FILE_BAD = "The file couldn't be opened"
const val GETTING_READY = "Getting it ready\u2026"
const val PRINTED = "Printed"
const val PRINTING = "Printing\u2026"
