/*
 * Checks ButtonActivity's buttons in one pass. Each of the three enabled buttons shows its own
 * toast, the disabled button neither reports a click nor adds a toast, and the back button
 * finishes the screen.
 */
package com.example.myapplication

import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ButtonActivityTest {
    @Test
    fun buttonsToastDisabledTakesNoClickBackCloses() {
        val screen = Robolectric.buildActivity(ButtonActivity::class.java).setup().get()
        // Returns performClick's result and idles the main looper, so any toast the click posted
        // is shown before the check runs.
        fun click(id: Int): Boolean = screen.findViewById<Button>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        mapOf(R.id.normal_button to "点击了普通按钮", R.id.primary_button to "点击了主要按钮", R.id.secondary_button to "点击了次要按钮")
            .forEach { (id, text) ->
                assertTrue(click(id))
                assertEquals(text, ShadowToast.getTextOfLatestToast())
            }
        val disabled = screen.findViewById<Button>(R.id.disabled_button)
        assertFalse(disabled.isEnabled)
        assertFalse(click(R.id.disabled_button))
        // The count is still three, so the click on the disabled button added no toast.
        assertEquals(3, ShadowToast.shownToastCount())
        assertFalse(screen.isFinishing)
        assertTrue(click(R.id.back_button))
        assertTrue(screen.isFinishing)
    }
}
