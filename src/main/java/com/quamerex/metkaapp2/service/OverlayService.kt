/*
 * Keeps a floating button over other apps that records marks for one session at a time.
 * startOverlay checks the draw-over permission, then starts the service in the foreground with the
 * session id as an extra. Each onStartCommand stores that id and promotes the service to the
 * foreground. Only the first start builds the button and attaches it to the window manager. A tap
 * reads whatever id is current at that moment and inserts a mark on the IO scope. stopOverlay
 * stops the service, and onDestroy then detaches the button.
 */
package com.quamerex.metkaapp2.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.repository.SessionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows a floating "Mark" button over other apps while a session runs; each tap stores a mark for
 * that session. Runs in the foreground so it keeps going while the camera is in front.
 */
class OverlayService : Service() {

    /**
     * Taps write on this IO scope, so the click handler returns at once instead of waiting on the
     * database.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Stays 0 until the first start delivers an id. Every later start overwrites it.
     */
    private var sessionId = 0L
    /**
     * Null while no button is attached. The null check in onStartCommand keeps at most one button
     * per service.
     */
    private var overlayButton: Button? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start for another session while the button shows switches the button to that session.
        sessionId = intent?.getLongExtra(EXTRA_SESSION_ID, sessionId) ?: sessionId
        // Runs on every start, so a repeat start re-posts the same notification id rather than
        // adding a second one.
        startForeground(NOTIFICATION_ID, notification())
        // Later starts skip this block. They only change sessionId, which the existing click
        // handler reads.
        if (overlayButton == null) {
            val repository = MetkaDatabase.getDatabase(this).let {
                SessionRepository(it.sessionDao(), it.timestampDao())
            }
            val button = Button(this)
            button.text = "Mark"
            button.setOnClickListener {
                // Copied at tap time, so a session switch that arrives before the insert runs
                // cannot move this mark to the other session.
                val id = sessionId
                scope.launch { repository.addTimestamp(id) }
            }
            // TYPE_APPLICATION_OVERLAY needs the draw-over permission that startOverlay checks.
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while the button still
            // takes touches.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            // Places the button in the top corner on the end side, which is the right side in
            // left-to-right layouts.
            params.gravity = Gravity.TOP or Gravity.END
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(button, params)
            overlayButton = button
        }
        // If the system kills the service, it is not restarted. The button only returns through a
        // new startOverlay.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Detaches the button so the window manager holds no view of a destroyed service. The null
        // reset keeps a repeated call from removing it twice.
        overlayButton?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayButton = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists does not add another, so running this on
        // every start is fine.
        val channel = NotificationChannel(CHANNEL_ID, "Session", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Session running: tap Mark to mark a moment")
            .build()
    }

    companion object {
        private const val EXTRA_SESSION_ID = "session_id"
        private const val CHANNEL_ID = "overlay"
        private const val NOTIFICATION_ID = 1

        /**
         * Without the permission to draw over other apps, opens its settings screen instead.
         */
        fun startOverlay(context: Context, sessionId: Long) {
            // The service is not started in this branch. After granting the permission, the caller
            // has to call startOverlay again.
            if (!Settings.canDrawOverlays(context)) {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            }
            // The service must call startForeground soon after this, and onStartCommand does so
            // before any other work.
            context.startForegroundService(
                Intent(context, OverlayService::class.java).putExtra(EXTRA_SESSION_ID, sessionId)
            )
        }

        fun stopOverlay(context: Context) {
            // Stopping the service leads to onDestroy, which removes the floating button.
            context.stopService(Intent(context, OverlayService::class.java))
        }
    }
}
