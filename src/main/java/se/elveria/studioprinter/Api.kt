package se.elveria.studioprinter

import java.io.IOException
import java.net.URLEncoder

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
