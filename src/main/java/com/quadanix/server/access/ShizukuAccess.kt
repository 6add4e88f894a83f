package com.quadanix.server.access

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.quadanix.server.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import rikka.shizuku.Shizuku

/**
 * This device through Shizuku: every call goes to DeviceService, the user service Shizuku runs with
 * shell rights. State changes (refresh, requestAccess, disconnect, close, Shizuku's listeners) run
 * on the main thread; the device calls run on any thread.
 */
class ShizukuAccess(private val context: Context) : DeviceAccess {
    companion object {
        const val MANAGER = "moe.shizuku.privileged.api"
        private const val REQUEST_CODE = 7
    }

    private val mutableStatus = MutableStateFlow(AccessStatus(AccessPhase.NOT_RUNNING))
    val status: StateFlow<AccessStatus> = mutableStatus.asStateFlow()
    @Volatile private var service: IDeviceService? = null
    private var binding = false
    // Cleared by disconnect, so refresh does not bind again until the user asks.
    private var wanted = true
    private var denied = false
    private var closed = false

    private val args = Shizuku.UserServiceArgs(ComponentName(context.packageName, DeviceService::class.java.name))
        .processNameSuffix("device")
        // Not a daemon: Shizuku ends the service when the app's process ends.
        .daemon(false)
        .debuggable(BuildConfig.DEBUG)
        .version(BuildConfig.VERSION_CODE)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            binding = false
            if (closed || !wanted) return
            // A null binder means the service could not be created.
            service = IDeviceService.Stub.asInterface(binder) ?: run {
                mutableStatus.value = AccessStatus(AccessPhase.FAILED, "SHIZUKU_SERVICE_UNAVAILABLE")
                return
            }
            refresh()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            binding = false
            refresh()
        }
    }
    private val received = Shizuku.OnBinderReceivedListener { refresh() }
    private val dead = Shizuku.OnBinderDeadListener { refresh() }
    private val permission = Shizuku.OnRequestPermissionResultListener { code, result ->
        if (code == REQUEST_CODE) {
            denied = result != PackageManager.PERMISSION_GRANTED
            refresh()
        }
    }

    init {
        Shizuku.addBinderReceivedListenerSticky(received)
        Shizuku.addBinderDeadListener(dead)
        Shizuku.addRequestPermissionResultListener(permission)
        refresh()
    }

    private fun installed() = try {
        context.packageManager.getPackageInfo(MANAGER, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Reads the phase in order: installed, running, version 11 or newer, permission, then the user
     * service, which is bound once permission is granted. Cheap when nothing changed, so it can run
     * every two seconds.
     */
    fun refresh() {
        if (closed) return
        val next = try {
            when {
                !installed() -> AccessStatus(AccessPhase.NOT_INSTALLED)
                !Shizuku.pingBinder() -> AccessStatus(AccessPhase.NOT_RUNNING)
                Shizuku.isPreV11() || Shizuku.getVersion() < 11 -> AccessStatus(AccessPhase.UNSUPPORTED)
                Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED ->
                    AccessStatus(if (denied) AccessPhase.DENIED else AccessPhase.NEEDS_PERMISSION)
                !wanted -> AccessStatus(AccessPhase.DISCONNECTED)
                service?.asBinder()?.pingBinder() == true -> AccessStatus(AccessPhase.READY, uid = Shizuku.getUid())
                else -> bind()
            }
        } catch (error: Exception) {
            AccessStatus(AccessPhase.FAILED, "SHIZUKU_UNAVAILABLE")
        }
        // A service bound before Shizuku stopped, lost permission or was disconnected is dropped.
        if (next.phase != AccessPhase.READY && next.phase != AccessPhase.CONNECTING) service = null
        if (next.phase != AccessPhase.CONNECTING) binding = false
        mutableStatus.value = next
    }

    private fun bind(): AccessStatus {
        service = null
        if (!binding) {
            binding = true
            try {
                Shizuku.bindUserService(args, connection)
            } catch (error: Exception) {
                return AccessStatus(AccessPhase.FAILED, "SHIZUKU_BIND_FAILED")
            }
        }
        return AccessStatus(AccessPhase.CONNECTING)
    }

    /** Asks Shizuku for permission; once granted (now or in its result), refresh binds the service. */
    fun requestAccess() {
        wanted = true
        denied = false
        if (Shizuku.isPreV11()) throw AccessFailure("SHIZUKU_UNSUPPORTED")
        if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) refresh()
        else Shizuku.requestPermission(REQUEST_CODE)
    }

    /** Unbinds and removes the user service; the phase stays DISCONNECTED until requestAccess. */
    fun disconnect() {
        wanted = false
        unbind()
        refresh()
    }

    private fun unbind() {
        service = null
        binding = false
        runCatching { Shizuku.unbindUserService(args, connection, true) }
    }

    override fun close() {
        closed = true
        Shizuku.removeBinderReceivedListener(received)
        Shizuku.removeBinderDeadListener(dead)
        Shizuku.removeRequestPermissionResultListener(permission)
        unbind()
    }

    override val ready get() = service?.asBinder()?.pingBinder() == true

    /**
     * A lost answer from the service (it died, or answered nothing) is SHIZUKU_RESULT_LOST, unknown
     * for a mutation; an answer that is not ok throws its own code.
     */
    private fun call(mutation: Boolean, block: (IDeviceService) -> Bundle?): Bundle {
        val bound = service ?: throw AccessFailure("ACCESS_DISCONNECTED")
        val bundle = try { block(bound) } catch (error: Exception) { null } ?: throw AccessFailure("SHIZUKU_RESULT_LOST", mutation)
        AccessRules.requireSuccess(bundle)
        return bundle
    }

    override fun info(): JSONObject = JSONObject(call(false) { it.info() }.getString("info") ?: throw AccessFailure("SHIZUKU_RESULT_LOST"))

    override fun launch(packageName: String) { call(true) { it.launch(packageName) } }
    override fun tap(x: Int, y: Int) { call(true) { it.tap(x, y) } }
    override fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, milliseconds: Int) { call(true) { it.swipe(x1, y1, x2, y2, milliseconds) } }
    override fun key(keyCode: Int) { call(true) { it.key(keyCode) } }

    /**
     * The service writes into destination through a descriptor opened here; a partial file is
     * deleted on any failure.
     */
    private fun receive(destination: File, block: (IDeviceService, ParcelFileDescriptor) -> Bundle?) {
        try {
            ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                .use { output -> call(false) { block(it, output) } }
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
    }

    override fun capture(destination: File) = receive(destination) { bound, output -> bound.capture(output) }

    override fun snapshot(destination: File) {
        receive(destination) { bound, output -> bound.snapshot(output) }
        // As in DeviceOperations, a dump that wrote nothing is unavailable and leaves no file.
        if (destination.length() == 0L) { destination.delete(); throw AccessFailure("SNAPSHOT_UNAVAILABLE") }
    }

    // The service reads the APK through a read-only descriptor and checks size and SHA-256 itself.
    override fun install(source: File, sha256: String, packageName: String, versionCode: Long) {
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { input ->
            call(true) { it.install(input, source.length(), sha256, packageName, versionCode) }
        }
    }
}
