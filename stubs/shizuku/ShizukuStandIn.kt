/*
 * Shizuku stand-in: plays the Shizuku manager app and its server for a run on this host (Robolectric).
 * install() makes the manager package "moe.shizuku.privileged.api" installed; start() hands the
 * server binder to the app through the app's ShizukuProvider ("sendBinder"), as the manager app
 * does; stop() ends the server, which the app sees as a dead binder. The server answers version 13,
 * permission (denied until the app asks, granted when it asks), and runs the app's user-service
 * class in this process, returning its binder. It never ends the app's process.
 * Attach it from a test or a host run: ShizukuStandIn.install(app); ShizukuStandIn.start(app).
 */
package stubs.shizuku

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

object ShizukuStandIn {
    const val MANAGER = "moe.shizuku.privileged.api"
    private var server: Server? = null

    fun install(app: Application) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = MANAGER
            applicationInfo = ApplicationInfo().apply { packageName = MANAGER }
        })
    }

    fun start(app: Application) {
        stop()
        // Each start builds a new server, so an earlier grant is lost, unlike real Shizuku, which
        // keeps a granted app's permission across server restarts.
        val started = Server(app).also { server = it }
        val extras = Bundle().apply { putParcelable("$MANAGER.intent.extra.BINDER", BinderContainer(started)) }
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null, extras)
    }

    fun stop() {
        val stopped = server ?: return
        server = null
        stopped.end()
        // The binder's death as the app's Shizuku API receives it.
        Shizuku.onBinderReceived(null, stopped.app.packageName)
    }

    /** The Shizuku server: one app, shell uid 2000, API 13. */
    private class Server(val app: Application) : IShizukuService.Stub() {
        private val main = Handler(Looper.getMainLooper())
        private var client: IShizukuApplication? = null
        @Volatile private var granted = false
        @Volatile private var alive = true
        private val services = HashMap<String, Pair<IBinder, IShizukuServiceConnection?>>()

        override fun pingBinder() = alive

        override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
            client = application
            application?.bindApplication(Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            })
        }

        override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
        override fun getUid() = 2000
        override fun getSELinuxContext() = "u:r:shell:s0"
        override fun checkSelfPermission() = granted
        override fun shouldShowRequestPermissionRationale() = false

        // The user's "allow" in the manager's dialog arrives later, on the main thread.
        override fun requestPermission(requestCode: Int) {
            main.post {
                granted = true
                client?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                    putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
                })
            }
        }

        private fun key(args: Bundle) = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!.className +
            ":" + args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG).orEmpty()

        /** Creates the user service once (in this process) and hands its binder to connection. */
        override fun addUserService(connection: IShizukuServiceConnection?, args: Bundle): Int {
            if (!granted) throw SecurityException("Permission denial")
            val key = key(args)
            val running = services[key]
            if (running == null && args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE)) return -1
            val binder = running?.first ?: create(args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!.className)
            services[key] = binder to connection
            connection?.connected(binder)
            return 0
        }

        private fun create(className: String): IBinder {
            val type = Class.forName(className, true, app.classLoader)
            val instance = runCatching { type.getConstructor(Context::class.java).newInstance(app) }
                .getOrElse { type.getConstructor().newInstance() }
            return instance as IBinder
        }

        /** Removes the service: its destroy transaction, then died() to its connection. */
        override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle): Int {
            if (!args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE)) return 0
            val (binder, owner) = services.remove(key(args)) ?: return 0
            destroy(binder)
            owner?.died()
            return 0
        }

        private fun destroy(binder: IBinder) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(binder.interfaceDescriptor!!)
                binder.transact(ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy, data, reply, 0)
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        fun end() {
            alive = false
            services.values.forEach { (binder, owner) -> runCatching { destroy(binder) }; runCatching { owner?.died() } }
            services.clear()
        }

        /**
         * Here exit() only marks the server dead and ends its services, and the app's Shizuku API
         * hears of no binder death; the real server's process ends, so the app sees its binder
         * die.
         */
        override fun exit() = end()

        // Not called by the app.
        override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
        /**
         * These throw in this stub, while the real server carries them out.
         */
        override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException()
        override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
        override fun setSystemProperty(name: String?, value: String?): Unit = throw UnsupportedOperationException()
        override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = throw UnsupportedOperationException()
        override fun dispatchPackageChanged(intent: android.content.Intent?): Unit = throw UnsupportedOperationException()
        override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit = throw UnsupportedOperationException()
        override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = throw UnsupportedOperationException()
    }
}
