/*
 * Robolectric tests for the floating mark button. Robolectric only records service starts, so the
 * test builds OverlayService from the intent that startOverlay queued and delivers each start by
 * hand. It then inspects the views attached through the shadow window manager. The tests cover
 * marking, switching sessions, removal on destroy, and the permission screen shown in place of a
 * start.
 */
package com.quamerex.metkaapp2

import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import com.quamerex.metkaapp2.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    @get:Rule
    val freshDatabase = FreshDatabase()

    /**
     * Views attached to the shadow window manager, where the overlay button appears.
     */
    private val overlayViews
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    @Test
    fun buttonMarksItsSessionUntilStopped() {
        // Without this, startOverlay would open the permission screen instead of starting the
        // service.
        ShadowSettings.setCanDrawOverlays(true)
        val first = addSession(1_000, null)
        OverlayService.startOverlay(app, first)
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val button = overlayViews.single() as Button
        assertEquals("Mark", button.text)
        button.performClick()
        button.performClick()
        awaitTrue { markCount(first) == 2 }

        // Started again for another session, the same button marks that one.
        val second = addSession(2_000, null)
        OverlayService.startOverlay(app, second)
        // The same service instance receives the second intent, and single() confirms no second
        // button was added.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        (overlayViews.single() as Button).performClick()
        awaitTrue { markCount(second) == 1 }
        // Marks made before the switch stay with the first session.
        assertEquals(2, markCount(first))

        OverlayService.stopOverlay(app)
        // stopOverlay is only recorded here, so the test destroys the service itself.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(overlayViews.isEmpty())
    }

    @Test
    fun withoutPermissionAsksForItInstead() {
        OverlayService.startOverlay(app, addSession(1_000, null))
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)
        // No service start was queued.
        assertNull(shadowOf(app).nextStartedService)
    }
}
