/*
 * Tests the category screen and the comic list screen: paging, region and tag filters, swipes
 * between tags, tag strip scrolling, and answers that arrive late. Every screen is opened through
 * category or list. Both record the controller in opened so tearDown can destroy it, and both hand
 * the screen's ComicApiService to settle before returning. The other helpers stand in for the
 * user: scrollToEnd brings the grid to rest at its end, swipe sends a down and up pair to the
 * activity, and tab reads a region tab's label. Two tests use reflection on private members:
 * RecyclerView's scroll state dispatch and the service's client field.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CategoryAndListTest {
    /**
     * Holds the controllers of every screen opened in the current test, so tearDown can take each
     * one through pause, stop and destroy.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the colour the tests expect on a selected tab or tag; unselected region tabs are
     * expected to be black.
     */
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
        // Idles the main looper so the layout after the jump is finished before the idle state is
        // sent.
        shadowOf(Looper.getMainLooper()).idle()
        // Calls the private dispatchOnScrollStateChanged with SCROLL_STATE_IDLE, so the scroll
        // listeners see the end of a scroll; the paging tests rely on this to ask for the next
        // page.
        RecyclerView::class.java.getDeclaredMethod("dispatchOnScrollStateChanged", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(rv, RecyclerView.SCROLL_STATE_IDLE)
    }

    /**
     * Returns the grid's names as a set, so tests compare content without depending on order.
     */
    private fun names(a: ComicListActivity) =
        ComicScreens.items(a.findViewById(R.id.comic_list_recycler_view), R.id.comic_name).toSet()

    /**
     * Sends a down at (x, y) and an up at (x + dx, y) 100 ms later through the activity, so the
     * activity's own touch handling decides whether this was a swipe.
     */
    private fun swipe(screen: ComicListActivity, x: Float, y: Float, dx: Float) {
        val t = SystemClock.uptimeMillis()
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0))
        settle(service(screen))
    }

    /**
     * Reads the label of region tab i; it needs the tab's view holder, so it fails if that tab is
     * not laid out.
     */
    private fun tab(tabs: RecyclerView, i: Int): TextView =
        tabs.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.tab_text)

    @Test
    fun categoriesSwitchRegionTabAndLoadTheNextPage() {
        val screen = category()
        val regions = screen.findViewById<RecyclerView>(R.id.region_filter_tabs)
        val grid = screen.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        assertEquals(listOf("全部", "国漫", "日漫", "韩漫", "欧美"), ComicScreens.items(regions, R.id.tab_text))
        // The first page holds 12; scrolling to the end adds a second page of 2, which makes 14.
        assertEquals(12, grid.adapter!!.itemCount)
        scrollToEnd(grid)
        settle(service(screen))
        assertEquals(14, grid.adapter!!.itemCount)

        // Waits for the second region tab, 国漫, to be laid out before clicking it; the result of
        // the wait is not checked.
        TestSupport.waitUntil { regions.findViewHolderForAdapterPosition(1) != null }
        regions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle(service(screen))
        assertEquals(setOf("星河守望者", "剑与麻辣烫", "灵狐书院", "雾港侦探社", "笑面厨神"), ComicScreens.items(grid, R.id.comic_name).toSet())
        // The selected colour may be applied after the reload, which is why the test waits before
        // checking colours.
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
        // Both queues of the service's OkHttp dispatcher are empty, which shows paging stopped
        // instead of a request still waiting.
        assertEquals(0, service(screen).client.dispatcher.runningCallsCount() + service(screen).client.dispatcher.queuedCallsCount())

        // A category opened inside serverDown shows only the 全部 tab and the error view; retry then
        // loads the full first page of 12.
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
        // Without list_type the screen must give the recent list, order included, because this
        // local names keeps the order.
        val recent = names(list("list_type" to "recent"))
        assertEquals(14, recent.size)
        assertEquals(listOf("雾港侦探社", "剑与麻辣烫", "灵狐书院"), recent.take(3))
        assertEquals(recent, names(list()))
        val hottest = names(list("list_type" to "hottest"))
        assertEquals(listOf("星河守望者", "樱花坡的约定", "雾港侦探社"), hottest.take(3))
        // Tag 2, 恋爱, filters the list to four comics; each child of the tag strip wraps a TextView
        // first, and that text is mapped to its colour.
        val byTag = list("list_type" to "by_tag", "tag_id" to "2", "tag_name" to "恋爱")
        assertEquals(setOf("樱花坡的约定", "深夜便利店", "放学后的天台", "星光练习生"), names(byTag).toSet())
        val strip = byTag.findViewById<ViewGroup>(R.id.tags_container)
        val colours = (0 until strip.childCount).associate {
            val text = (strip.getChildAt(it) as ViewGroup).getChildAt(0) as TextView
            text.text.toString() to text.currentTextColor
        }
        assertEquals(listOf("精选", "热血", "恋爱", "搞笑", "悬疑", "奇幻", "校园"), colours.keys.toList())
        // Only the tag named by tag_id is drawn in the selected colour.
        assertEquals(listOf("恋爱"), colours.filterValues { it == purple }.keys.toList())
    }

    @Test
    fun comicListTagStripSwipeAndErrors() {
        fun names(a: ComicListActivity) = ComicScreens.items(a.findViewById(R.id.comic_list_recycler_view), R.id.comic_name).toSet()
        val screen = list("list_type" to "by_tag", "tag_id" to "2", "tag_name" to "恋爱")
        // A left swipe moves to the next tag, 搞笑; a right swipe comes back to 恋爱; the strip's 精选 shows the recent list.
        fun swipe(dx: Float) {
            val t = SystemClock.uptimeMillis()
            // Starts at (200, 300) over the grid and ends 10 px lower, so the move is mostly
            // horizontal by dx.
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
        // Tapping the strip's first tag, 精选, brings back the recent list of 14 names.
        screen.findViewById<ViewGroup>(R.id.tags_container).getChildAt(0).performClick()
        settle(service(screen))
        assertEquals(14, names(screen).size)

        val failed = serverDown { list("list_type" to "hottest") }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.error_layout).visibility)
        assertEquals("网络请求失败", failed.findViewById<TextView>(R.id.error_text).text.toString())
        // An unknown tag id, 99, gives the no-data message and leaves the grid not visible.
        val unknown = list("list_type" to "by_tag", "tag_id" to "99", "tag_name" to "无")
        assertEquals("没有找到该标签的漫画数据", unknown.findViewById<TextView>(R.id.error_text).text.toString())
        assertTrue(unknown.findViewById<View>(R.id.comic_list_recycler_view).visibility != View.VISIBLE)
    }

    @Test
    fun categoryTabTappedWhileAPageLoadsShowsTheNewFilter() {
        val screen = category()
        val regions = screen.findViewById<RecyclerView>(R.id.region_filter_tabs)
        // Both taps happen before settle, so the answer for 国漫 may come after the tap on 日漫; the
        // grid must still hold only 日漫's comics.
        ComicScreens.click(regions, 1) // 国漫, not yet answered
        ComicScreens.click(regions, 2) // 日漫
        settle(service(screen))
        assertEquals(setOf("樱花坡的约定", "夏日便当屋", "放学后的天台"),
            ComicScreens.items(screen.findViewById(R.id.comic_list_recycler_view), R.id.comic_name).toSet())
    }

    @Test
    fun comicListDropsALateAnswerForAnEarlierTag() {
        val screen = list("list_type" to "by_tag", "tag_id" to "2", "tag_name" to "恋爱")
        val api = service(screen)
        val gate = CountDownLatch(1) // holds back the request for tag 3 (搞笑)
        // Makes a copy of the service's OkHttp client with an interceptor that blocks any request
        // whose id query parameter is 3, either for up to 10 seconds or until the gate opens.
        val held = api.client.newBuilder().addInterceptor { chain ->
            if (chain.request().url.queryParameter("id") == "3") gate.await(10, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }.build()
        // Replaces the private client field, so the screen's next requests go through the gated
        // copy.
        ComicApiService::class.java.getDeclaredField("client").apply { isAccessible = true }.set(api, held)
        val strip = screen.findViewById<ViewGroup>(R.id.tags_container)
        // The request for 搞笑 is held, so the answer for 悬疑 arrives first and the grid must show
        // it.
        strip.getChildAt(3).performClick() // 搞笑
        strip.getChildAt(4).performClick() // 悬疑
        val mystery = setOf("铁锈城", "白色走廊", "雾港侦探社")
        assertTrue(TestSupport.waitUntil { names(screen) == mystery })
        // Opening the gate lets the 搞笑 answer arrive late; after settle the grid must still show
        // 悬疑's comics.
        gate.countDown()
        settle(api)
        assertEquals(mystery, names(screen))
    }

    /** A strip narrower than its tags (legacy text: 1 px a character): 热血 at 50, 恋爱 at 84. */
    @Test @Config(qualifiers = "w80dp")
    fun comicListTagStripIndicatorAndScrolling() {
        // Tag 1, 热血, is the strip's second child.
        val screen = list("list_type" to "by_tag", "tag_id" to "1", "tag_name" to "热血")
        val scroll = screen.findViewById<HorizontalScrollView>(R.id.tags_scroll_view)
        val strip = screen.findViewById<ViewGroup>(R.id.tags_container)
        val indicator = screen.findViewById<View>(R.id.tags_indicator)
        // At start the indicator lies under the selected tag, as wide as it.
        assertTrue(strip.getChildAt(1).width > 0)
        assertEquals(listOf(strip.getChildAt(1).left, strip.getChildAt(1).width), listOf(indicator.left, indicator.width))

        // A swipe that starts on the strip scrolls the strip only: the tag stays.
        val r = Rect().also { scroll.getGlobalVisibleRect(it) }
        // The swipe starts at the centre of the scroll view's visible rect, so it lands on the
        // strip, and the grid must still show 热血's three comics.
        swipe(screen, r.exactCenterX(), r.exactCenterY(), -60f)
        assertEquals(setOf("星河守望者", "铁锈城", "龙骑少女"), names(screen))

        // A swipe over the grid selects 恋爱, off the strip's right edge; the strip scrolls until it shows.
        swipe(screen, 40f, 300f, -60f)
        // Gives the strip's scroll one second of main looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scroll.computeScroll() // the frame's draw would run it
        val love = strip.getChildAt(2)
        assertEquals("恋爱", ((love as ViewGroup).getChildAt(0) as TextView).text.toString())
        // The 恋爱 tag must lie fully inside the strip's visible span, from scrollX to scrollX plus
        // width; on failure the message prints scrollX.
        assertTrue("${scroll.scrollX}", scroll.scrollX <= love.left && love.right <= scroll.scrollX + scroll.width)
    }
}
