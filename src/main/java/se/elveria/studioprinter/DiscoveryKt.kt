@file:JvmName("DiscoveryKt")

package se.elveria.studioprinter

internal const val DEFAULT_HOST = "http://printer-agent.example:8631"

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
