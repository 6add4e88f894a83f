/*
 * Runs presence as a foreground service with an ongoing status notification. onCreate registers
 * the notification channel. onStartCommand either handles the stop action or goes foreground and
 * confirms that presence is enabled and registered. It then starts one collector on the
 * registration state, which refreshes the notification or stops the service. onDestroy cancels
 * that collector before reporting the end and removing the notification.
 */
package com.quadanix.server.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.quadanix.server.MainActivity
import com.quadanix.server.R
import com.quadanix.server.ServerApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Foreground service that keeps presence running while it is enabled and registered. It shows an
 * ongoing notification reflecting the current status, with an action to stop presence.
 */
class PresenceService : Service() {

    /**
     * Main.immediate runs the collector's stopSelf and notify calls on the main thread, and
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var observer: Job? = null

    /**
     * Read through the application on each access, so the application must be a ServerApplication
     * or the cast throws.
     */
    private val registration
        get() = (application as ServerApplication).registration

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance and private lockscreen visibility keep the ongoing status quiet and hide
        // its content on a locked screen.
        val channel = NotificationChannel(CHANNEL, getString(R.string.presence_channel), NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action arrives here, so presence is stopped before the service
        // ends.
        if (intent?.action == STOP) {
            registration.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        // Reach foreground first, then verify presence is actually wanted.
        try {
            ServiceCompat.startForeground(
                this, NOTIFICATION, notification(registration.state.value),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } catch (e: Exception) {
            // The foreground start was refused; report it and stop.
            registration.serviceStartFailed()
            stopSelf()
            return START_NOT_STICKY
        }
        // The foreground start comes first even for a start that ends here at once.
        if (!(registration.state.value.enabled && registration.state.value.registered)) {
            stopSelf()
            return START_NOT_STICKY
        }
        registration.serviceStarted()
        // Repeated start commands reuse the running collector rather than adding another one.
        if (observer == null) {
            observer = scope.launch {
                registration.state
                    .map { Triple(it.enabled && it.registered, it.online, it.approvalPending) }
                    .distinctUntilChanged()
                    .collect { (active, _, _) ->
                        if (!active) stopSelf() else
                            getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification(registration.state.value))
                    }
            }
        }
        // Every path returns START_NOT_STICKY, so the system never recreates the service by itself
        // after killing it.
        return START_NOT_STICKY
    }

    internal fun notification(state: RegistrationState): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, PresenceService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Approval pending outranks online, so a state that is online and pending shows the
        // approval text.
        val status = when {
            state.approvalPending -> R.string.presence_approval
            state.online -> R.string.presence_online
            else -> R.string.presence_connecting
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_server)
            .setContentTitle(getString(R.string.presence_title))
            .setContentText(getString(status))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.remote_stop), stop)
            .build()
    }

    override fun onDestroy() {
        // Cancelling first stops the collector from posting the notification again after it is
        // removed.
        scope.cancel()
        registration.serviceEnded()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "servernox_presence"
        /**
         * Used by both startForeground and notify, so each update replaces the same notification.
         */
        const val NOTIFICATION = 7301
        const val STOP = "com.quadanix.server.STOP_PRESENCE"
    }
}
