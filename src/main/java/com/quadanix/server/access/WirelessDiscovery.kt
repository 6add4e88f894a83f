/*
 * Finds ADB TLS connect and pairing services on the local network with NsdManager and publishes
 * them through a StateFlow of DiscoveryState. start stops any earlier run, takes a new generation
 * number, holds a multicast lock and opens one discovery listener per service type. Every callback
 * is posted to the main looper and is ignored unless its run is still the current, searching one.
 * Found services are queued and resolved strictly one at a time, and resolved entries are merged
 * into per-host devices by discoveredDevices. stop, called directly, on failure or after thirty
 * seconds, ends the run and releases the listeners and the lock.
 */
package com.quadanix.server.access

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WirelessDiscovery(context: Context) {
    private val app = context.applicationContext
    private val nsd = app.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val mutableState = MutableStateFlow(DiscoveryState())
    val state: StateFlow<DiscoveryState> = mutableState.asStateFlow()
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    private var lock: WifiManager.MulticastLock? = null
    /**
     * Both start and stop increment this, and each run captures its own value, so callbacks from
     * an earlier run see a mismatch and do nothing.
     */
    private var generation = 0
    /**
     * This counter is shared across runs, and each resolve takes a fresh number, so a late timeout
     * or callback from a superseded resolve fails the attempt check.
     */
    private var resolveSequence = 0
    private var stopTask: Runnable? = null

    fun start() {
        stop()
        val run = ++generation
        mutableState.value = DiscoveryState(searching = true)
        // These collections are local to this run: known dedupes and caps services by key, pending
        // holds services awaiting resolution, and rows keeps resolved entries in insertion order.
        val known = mutableMapOf<String, NsdServiceInfo>()
        val pending = ArrayDeque<Pair<String, NsdServiceInfo>>()
        val rows = linkedMapOf<String, WirelessAdvertisement>()
        var resolving = false
        // It is declared lateinit so the lambda and the callbacks it creates can call it again.
        lateinit var next: () -> Unit
        // Resolves queued services one at a time.
        next = {
            if (active(run) && !resolving && pending.isNotEmpty()) {
                val (id, service) = pending.removeFirst()
                val attempt = ++resolveSequence
                resolving = true
                // Move on if the resolve never answers.
                main.postDelayed({
                    // This acts only if the same resolve is still outstanding, because an answer
                    // that already arrived has cleared resolving.
                    if (active(run) && resolving && attempt == resolveSequence) {
                        resolving = false
                        next()
                    }
                }, 5_000L)
                try {
                    @Suppress("DEPRECATION")
                    nsd.resolveService(
                        service,
                        object : NsdManager.ResolveListener {
                            override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                                main.post {
                                    if (active(run) && attempt == resolveSequence) {
                                        resolving = false
                                        next()
                                    }
                                }
                            }

                            override fun onServiceResolved(info: NsdServiceInfo) {
                                main.post {
                                    if (active(run) && attempt == resolveSequence) {
                                        resolving = false
                                        // On API 34 and later an IPv4 address is preferred, with
                                        // the first address of any family as the fallback.
                                        val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
                                        } else {
                                            @Suppress("DEPRECATION")
                                            info.host
                                        }
                                        val host = address?.hostAddress
                                        val pairing = info.serviceType.pairingService()
                                        // known is checked again because onServiceLost may have
                                        // dropped this service while it was resolving. A missing
                                        // host, an unknown type or a failure in
                                        // AccessRules.endpoint yields no row.
                                        val endpoint = if (known.containsKey(id) && host != null && pairing != null) {
                                            runCatching { AccessRules.endpoint(host, info.port) }.getOrNull()
                                        } else null
                                        if (endpoint != null && pairing != null) {
                                            rows[id] = WirelessAdvertisement(
                                                key = id,
                                                name = info.serviceName.take(100),
                                                host = endpoint,
                                                port = info.port,
                                                pairing = pairing,
                                            )
                                            publish(rows)
                                        }
                                        // The queue advances whether or not a row was added.
                                        next()
                                    }
                                }
                            }
                        },
                    )
                } catch (e: Throwable) {
                    // If resolveService throws, the queue continues on a later main-loop turn
                    // instead of stalling with resolving still set.
                    resolving = false
                    main.post { next() }
                }
            }
        }

        try {
            // The lock is not reference counted, so the single release in stop frees it.
            lock = (app.getSystemService(WifiManager::class.java)
                .createMulticastLock("quadanix-server-discovery")
                .apply { setReferenceCounted(false); acquire() })
            listOf("_adb-tls-connect._tcp.", "_adb-tls-pairing._tcp.").forEach { type ->
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(type: String) {}
                    override fun onDiscoveryStopped(type: String) {}
                    override fun onStopDiscoveryFailed(type: String, error: Int) {}
                    override fun onStartDiscoveryFailed(type: String, error: Int) {
                        main.post {
                            if (active(run)) {
                                mutableState.value = mutableState.value.copy(failed = true)
                                stop()
                            }
                        }
                    }

                    override fun onServiceFound(info: NsdServiceInfo) {
                        main.post {
                            val id = key(info)
                            // Unknown types, keys already seen and anything past 64 tracked
                            // services are dropped. For example, a repeated report of the same
                            // name and type adds nothing.
                            if (active(run) && info.serviceType.pairingService() != null && !known.containsKey(id) && known.size < 64) {
                                known[id] = info
                                pending += id to info
                                next()
                            }
                        }
                    }

                    override fun onServiceLost(info: NsdServiceInfo) {
                        main.post {
                            if (active(run)) {
                                val id = key(info)
                                // Removing the key here also stops a resolve already in flight for
                                // it from adding a row.
                                known.remove(id)
                                pending.removeAll { it.first == id }
                                rows.remove(id)
                                publish(rows)
                            }
                        }
                    }
                }
                listeners += listener
                @Suppress("DEPRECATION")
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
            }
            // Searching ends on its own after 30 seconds.
            stopTask = Runnable {
                if (active(run)) stop()
            }.also { main.postDelayed(it, 30_000L) }
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(failed = true)
            stop()
        }
    }

    /**
     * This returns true only for the current run while it is still searching, so once stop runs,
     * every earlier callback becomes inert.
     */
    private fun active(run: Int): Boolean = generation == run && mutableState.value.searching
    /**
     * For example, type "_adb-tls-connect._tcp." and name "tv" give "_adb-tls-connect._tcp|tv", so
     * type spellings that differ only in dots share a key.
     */
    private fun key(info: NsdServiceInfo): String = "${info.serviceType.trim('.')}|${info.serviceName}"
    private fun publish(rows: Map<String, WirelessAdvertisement>) {
        mutableState.value = mutableState.value.copy(devices = discoveredDevices(rows.values.toList()))
    }

    fun stop() {
        // The generation is invalidated first, so callbacks already posted find the run inactive.
        generation++
        mutableState.value = mutableState.value.copy(searching = false)
        stopTask?.let(main::removeCallbacks)
        stopTask = null
        // Errors from stopping are swallowed so the remaining listeners and the lock are still
        // released.
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        listeners.clear()
        lock?.let {
            try {
                if (it.isHeld) it.release()
            } catch (e: Throwable) {
            }
        }
        lock = null
    }
}

const val PAIR_SERVICE = "_adb-tls-pairing._tcp."
const val CONNECT_SERVICE = "_adb-tls-connect._tcp."

/**
 * This returns true for the pairing type, false for the connect type and null otherwise, with dots
 * at either end ignored on both sides.
 */
fun String.pairingService() = when (trim('.')) {
    PAIR_SERVICE.trim('.') -> true
    CONNECT_SERVICE.trim('.') -> false
    else -> null
}

fun discoveredDevices(rows: List<WirelessAdvertisement>) =
    rows.groupBy { it.host }.map { (host, entries) ->
        val connect = entries.lastOrNull { !it.pairing }
        DiscoveredDevice(
            host = host,
            name = (connect ?: entries.first()).name,
            connectionPort = connect?.port,
            pairingPort = entries.lastOrNull { it.pairing }?.port
        )
    }.sortedBy { it.host }
