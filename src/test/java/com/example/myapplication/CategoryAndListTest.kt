package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CategoryAndListTest {
    private val opened = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val purple get() = app.getColor(R.color.purple_500)

    @Before fun setUp() { TestSupport.start() }

    @After fun tearDown() { opened.forEach { it.pause().stop().destroy() } }

    private fun category(): CategoryActivity =
        Robolectric.buildActivity(CategoryActivity::class.java).setup().also { opened += it }.get().also { settle(service(it)) }

    private fun list(vararg extras: Pair<String, String>): ComicListActivity {
        val intent = Intent(app, ComicListActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
        return Robolectric.buildActivity(ComicListActivity::class.java, intent).setup().also { opened += it }.get()
            .also { settle(service(it)) }
    }

    /** The grid scrolled to its end and come to rest, as a user's fling would leave it. */
    private fun scrollToEnd(rv: RecyclerView) {
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        RecyclerView::class.java.getDeclaredMethod("dispatchOnScrollStateChanged", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(rv, RecyclerView.SCROLL_STATE_IDLE)
    }

    private fun tab(tabs: RecyclerView, i: Int): TextView =
        tabs.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.tab_text)

    @Test
    fun categoriesSwitchRegionTabAndLoadTheNextPage() {
        val screen = category()
        val regions = screen.findViewById<RecyclerView>(R.id.region_filter_tabs)
        val grid = screen.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        assertEquals(listOf("全部", "国漫", "日漫", "韩漫", "欧美"), ComicScreens.items(regions, R.id.tab_text))
        assertEquals(12, grid.adapter!!.itemCount)
        scrollToEnd(grid)
        settle(service(screen))
        assertEquals(14, grid.adapter!!.itemCount)

        TestSupport.waitUntil { regions.findViewHolderForAdapterPosition(1) != null }
        regions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle(service(screen))
        assertEquals(setOf("星河守望者", "剑与麻辣烫", "灵狐书院", "雾港侦探社", "笑面厨神"), ComicScreens.items(grid, R.id.comic_name).toSet())
        TestSupport.waitUntil { tab(regions, 1).currentTextColor == purple }
        assertEquals(purple, tab(regions, 1).currentTextColor)
        assertEquals(Color.BLACK, tab(regions, 0).currentTextColor)
    }

    @Test
    fun categoryPagingStopsOnAShortPageAndErrorOffersRetry() {
        val screen = category()
        val grid = screen.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        val more = screen.findViewById<View>(R.id.load_more_view)
        scrollToEnd(grid)
        assertEquals(View.VISIBLE, more.visibility) // a full page of 12: the next one is asked for
        settle(service(screen))
        assertEquals(14, grid.adapter!!.itemCount)
        scrollToEnd(grid)
        assertEquals(View.GONE, more.visibility) // page 2 held only 2: nothing more is asked for
        assertEquals(0, service(screen).client.dispatcher.runningCallsCount() + service(screen).client.dispatcher.queuedCallsCount())

        val failed = serverDown { category() }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error_view).visibility)
        assertEquals(listOf("全部"), ComicScreens.items(failed.findViewById(R.id.region_filter_tabs), R.id.tab_text))
        failed.findViewById<View>(R.id.retry_button).performClick()
        settle(service(failed))
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.comic_list_recycler_view).visibility)
        assertEquals(12, failed.findViewById<RecyclerView>(R.id.comic_list_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun comicListShowsEachListType() {
        fun names(a: ComicListActivity) = ComicScreens.items(a.findViewById(R.id.comic_list_recycler_view), R.id.comic_name)
        val recent = names(list("list_type" to "recent"))
        assertEquals(14, recent.size)
        assertEquals(listOf("雾港侦探社", "剑与麻辣烫", "灵狐书院"), recent.take(3))
        assertEquals(recent, names(list()))
        val hottest = names(list("list_type" to "hottest"))
        assertEquals(listOf("星河守望者", "樱花坡的约定", "雾港侦探社"), hottest.take(3))
        val byTag = list("list_type" to "by_tag", "tag_id" to "2", "tag_name" to "恋爱")
        assertEquals(setOf("樱花坡的约定", "深夜便利店", "放学后的天台", "星光练习生"), names(byTag).toSet())
        val strip = byTag.findViewById<ViewGroup>(R.id.tags_container)
        val colours = (0 until strip.childCount).associate {
            val text = (strip.getChildAt(it) as ViewGroup).getChildAt(0) as TextView
            text.text.toString() to text.currentTextColor
        }
        assertEquals(listOf("精选", "热血", "恋爱", "搞笑", "悬疑", "奇幻", "校园"), colours.keys.toList())
        assertEquals(listOf("恋爱"), colours.filterValues { it == purple }.keys.toList())
    }

    @Test
    fun comicListTagStripSwipeAndErrors() {
        fun names(a: ComicListActivity) = ComicScreens.items(a.findViewById(R.id.comic_list_recycler_view), R.id.comic_name).toSet()
        val screen = list("list_type" to "by_tag", "tag_id" to "2", "tag_name" to "恋爱")
        // A left swipe moves to the next tag, 搞笑; a right swipe comes back to 恋爱; the strip's 精选 shows the recent list.
        fun swipe(dx: Float) {
            val t = SystemClock.uptimeMillis()
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200f + dx, 310f, 0))
            settle(service(screen))
        }
        swipe(-80f)
        assertEquals(setOf("剑与麻辣烫", "夏日便当屋", "笑面厨神", "迷宫食堂"), names(screen))
        val love = setOf("樱花坡的约定", "深夜便利店", "放学后的天台", "星光练习生")
        swipe(80f)
        assertEquals(love, names(screen))
        swipe(-40f) // under the threshold: stays
        assertEquals(love, names(screen))
        screen.findViewById<ViewGroup>(R.id.tags_container).getChildAt(0).performClick()
        settle(service(screen))
        assertEquals(14, names(screen).size)

        val failed = serverDown { list("list_type" to "hottest") }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error_layout).visibility)
        assertEquals("网络请求失败", failed.findViewById<TextView>(R.id.error_text).text.toString())
        val unknown = list("list_type" to "by_tag", "tag_id" to "99", "tag_name" to "无")
        assertEquals("没有找到该标签的漫画数据", unknown.findViewById<TextView>(R.id.error_text).text.toString())
        assertTrue(unknown.findViewById<View>(R.id.comic_list_recycler_view).visibility != View.VISIBLE)
    }
}
