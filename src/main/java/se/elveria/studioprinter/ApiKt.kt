@file:JvmName("ApiKt")

package se.elveria.studioprinter

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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
