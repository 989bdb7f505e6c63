package com.example.myapplication

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ZzIssue5SmokeTmp {
    @Test
    fun all() {
        TestSupport.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("SPLASH next=" + shadowOf(splash).nextStartedActivity?.component?.className)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tags = home.findViewById<LinearLayout>(R.id.tags_container)
        val latest = home.findViewById<RecyclerView>(R.id.latest_recycler_view)
        TestSupport.waitUntil { (latest.adapter?.itemCount ?: 0) > 0 && tags.childCount > 1 && ShadowDialog.getLatestDialog() != null }
        println("HOME latest=${latest.adapter?.itemCount} tags=${tags.childCount} dialog=${ShadowDialog.getLatestDialog()}")
        (tags.getChildAt(1)).performClick()
        val tagRv = home.findViewById<RecyclerView>(R.id.tag_comic_recycler_view)
        TestSupport.waitUntil { (tagRv.adapter?.itemCount ?: 0) > 0 }
        println("TAG items=${tagRv.adapter?.itemCount}")
        ShadowDialog.reset()
        val home2 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil(3000) { false }
        println("HOME2 dialog=${ShadowDialog.getLatestDialog()}")
        val cat = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val region = cat.findViewById<RecyclerView>(R.id.region_filter_tabs)
        val grid = cat.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        TestSupport.waitUntil { (region.adapter?.itemCount ?: 0) > 1 && (grid.adapter?.itemCount ?: 0) > 0 }
        println("CAT regions=${region.adapter?.itemCount} grid=${grid.adapter?.itemCount}")
        for (t in listOf("recent", "hottest", "by_tag")) {
            val i = Intent(RuntimeEnvironment.getApplication(), ComicListActivity::class.java).putExtra("list_type", t).putExtra("tag_id", "1")
            val a = Robolectric.buildActivity(ComicListActivity::class.java, i).setup().get()
            val rv = a.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
            TestSupport.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
            println("LIST $t items=${rv.adapter?.itemCount} err=${a.findViewById<TextView>(R.id.error_text).text}")
        }
        val b = Robolectric.buildActivity(ButtonActivity::class.java).setup().get()
        b.findViewById<Button>(R.id.primary_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("BUTTON toast=${ShadowToast.getTextOfLatestToast()} disabledClick=${b.findViewById<Button>(R.id.disabled_button).performClick()}")
    }
}
