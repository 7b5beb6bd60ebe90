package se.elveria.studioprinter

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address

/**
 * Returns (phoneIp, prefixLength) for the first IPv4 address of the active network,
 * or null if none found.
 */
fun phoneSubnet(context: Context): Pair<String, Int>? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return null
    val props = cm.getLinkProperties(network) ?: return null
    val la = props.linkAddresses.firstOrNull { it.address is Inet4Address } ?: return null
    return la.address.hostAddress!! to la.prefixLength
}
