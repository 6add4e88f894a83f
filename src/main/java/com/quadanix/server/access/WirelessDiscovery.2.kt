package com.quadanix.server.access

const val PAIR_SERVICE = "_adb-tls-pairing._tcp."
const val CONNECT_SERVICE = "_adb-tls-connect._tcp."

fun pairingService(type: String) = when (type.trim()) {
    PAIR_SERVICE.trim() -> true
    CONNECT_SERVICE.trim() -> false
    else -> null
}

fun discoveredDevices(rows: List<WirelessAdvertisement>) =
    rows.groupBy { it.host }.map { (host, entries) ->
        val connect = entries.lastOrNull { !it.pairing }
        DiscoveredDevice(
            host = host,
            name = (connect ?: entries.first()).name,
            connectPort = connect?.port,
            pairingPort = entries.lastOrNull { it.pairing }?.port
        )
    }.sortedBy { it.host }
