/*
 * Finds a responding agent by probing candidates with Api.hello: the saved host, then the default
 * host, then every address of a subnet computed by subnetHosts. The scan probes concurrently,
 * keeps the first address that answers, and cancels the other probes once a result or exhaustion
 * is known.
 */
package se.elveria.studioprinter

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** Find a running agent: saved host -> default host -> scan of the local subnet. */
object Discovery {
    suspend fun find(saved: String?, subnet: Pair<String, Int>?): String? = withContext(Dispatchers.IO) {
        // known hosts first: confirm a host that answers hello
        for (host in listOfNotNull(saved, DEFAULT_HOST).distinct()) {
            // Longer timeouts than the scan's, because at most two hosts are tried one after
            // another.
            if (Api.hello(host, connectMs = 2500, readMs = 2500) != null) return@withContext host
        }
        // then scan the subnet in parallel
        subnet?.let { subnetHosts(it.first, it.second) }?.let { hosts -> return@withContext scan(hosts) }
        // Reached when neither known host answers and no subnet was given.
        null
    }

    private suspend fun scan(hosts: List<String>): String? = coroutineScope {
        val found = CompletableDeferred<String?>()
        // At most 32 probes are in flight; the rest wait for a permit.
        val gate = Semaphore(32)
        val jobs = hosts.map { ip ->
            launch {
                gate.withPermit {
                    // Probes still queued for a permit skip their request once another probe has
                    // succeeded.
                    if (found.isCompleted) return@launch
                    val url = "http://$ip:$PORT"
                    if (Api.hello(url, connectMs = 400, readMs = 800) != null) {
                        // Only the first complete takes effect, so with several responders the
                        // earliest url wins.
                        found.complete(url)
                    }
                }
            }
        }
        // Yields null only after every probe finished without a hit.
        launch { jobs.joinAll(); found.complete(null) }
        // Cancelling the leftover probes lets coroutineScope return without waiting for them.
        found.await().also { coroutineContext[Job]?.children?.forEach { it.cancel() } }
    }
}

internal const val DEFAULT_HOST = "http://printer-agent.example:$PORT"

/** Host addresses in the /`prefix` subnet of `ip`, except `ip` itself; prefixes outside /24-/30 fall back to /24. */
internal fun subnetHosts(ip: String, prefix: Int): List<String> {
    val octets = ip.split('.').map { it.toIntOrNull() ?: return emptyList() }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return emptyList()
    val p = if (prefix in 24..30) prefix else 24
    val addr = octets.fold(0L) { acc, x -> (acc shl 8) or x.toLong() }
    val mask = (0xFFFFFFFFL shl (32 - p)) and 0xFFFFFFFFL
    val network = addr and mask
    val broadcast = network or (mask.inv() and 0xFFFFFFFFL)
    return (network + 1 until broadcast).filter { it != addr }.map {
        "${(it shr 24) and 0xFF}.${(it shr 16) and 0xFF}.${(it shr 8) and 0xFF}.${it and 0xFF}"
    }
}
