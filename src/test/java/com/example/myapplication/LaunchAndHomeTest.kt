/*
 * Drives the splash and home screens under Robolectric against the stub server that
 * TestSupport.start brings up before each test, checking launch routing, the home lists and tags,
 * tag paging and caching, update dialogs and the announcement. Each home screen is built through
 * home(), which records its controller in opened so tearDown can wind it down. It then calls
 * settle on the activity's comicApiService, so every request the screen sent has been answered and
 * handled before any assertion runs. Server state such as the update config is changed through a
 * freshly registered user. Tests that change it put the version back to 1.0 in a finally block, so
 * later tests see no update.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchAndHomeTest {
    /**
     * Controllers of the activities built here, in build order; tearDown walks them so no screen
     * outlives its test.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestSupport.start() }

    /**
     * Pauses, stops and destroys each screen in turn. Nothing is removed from the list, but JUnit
     * creates a new instance for each test, so the list starts empty every time.
     */
    @After fun tearDown() { opened.forEach { it.pause().stop().destroy() } }

    /**
     * Builds MainActivity through create, start and resume with an explicit intent, then waits on
     * that screen's own service. The returned screen therefore already shows what the server
     * answered, or its fallbacks when the requests failed.
     */
    private fun home(): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        opened += c
        settle(service(c.get()))
        return c.get()
    }

    /**
     * Shown dialogs whose standard message view reads exactly message. Dialogs from earlier
     * screens in the same test are counted too, which is why the tests match on text that differs
     * from case to case.
     */
    private fun dialogs(message: String) = ShadowDialog.getShownDialogs()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    /**
     * Reads the label of each tag chip, expecting every child of the container to be a ViewGroup
     * whose first child is a TextView; any other layout throws ClassCastException.
     */
    private fun tags(home: MainActivity) = home.findViewById<ViewGroup>(R.id.tags_container).let { c ->
        (0 until c.childCount).map { ((c.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
    }

    /**
     * Turns a callback-style API call into a blocking one: the callbacks store success or failure,
     * the main looper is pumped until one arrives, and getOrThrow rethrows the server's exception.
     * If waitUntil times out, result is still null and the !! throws.
     */
    private fun <T> await(call: ((T) -> Unit, (Exception) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call({ result = Result.success(it) }, { result = Result.failure(it) })
        TestSupport.waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /** The server's update config for android, set as a logged-in user would. */
    private fun serverVersion(version: String, force: Boolean = false) {
        // Each call registers a new user named after nanoTime, so repeated calls never hit the
        // server's taken-name check. It then logs in to get the id and token that the update
        // endpoint needs.
        val api = ComicApiService()
        val name = "updater_${System.nanoTime()}"
        await<String> { ok, err -> api.userRegister(name, "pw123456", "13900000000", "$name@example.com", name, ok, err) }
        val user = JsonParser.parseString(await<String> { ok, err -> api.userLogin(name, "pw123456", ok, err) })
            .asJsonObject.getAsJsonObject("data")
        // ok(Unit) lets the generic await serve an endpoint whose success callback carries no
        // value. The download URL embeds the version, and the dialog test later expects that URL
        // as the opened intent's data.
        await<Unit> { ok, err ->
            api.updateAppUpdateConfig(user["user_id"].asString, user["token"].asString, version = version,
                downloadUrl = "http://127.0.0.1/$version.apk", forceUpdate = force, updateContent = "update $version",
                onSuccess = { ok(Unit) }, onError = err)
        }
    }

    @Test
    fun launchWithoutVipGoesToHome() {
        // With no extras and no stored login, setup runs the splash through resume, and idling the
        // main looper runs its posted work. After that it has started MainActivity and is
        // finishing.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val name = app.getString(R.string.app_name)
        assertEquals(name, splash.findViewById<TextView>(R.id.splash_app_name).text.toString())
        assertEquals("v1.0", splash.findViewById<TextView>(R.id.splash_version).text.toString())
        assertEquals("© 2024 $name", splash.findViewById<TextView>(R.id.splash_copyright).text.toString())
        // nextStartedActivity pops the recorded intent, and that same intent builds MainActivity,
        // so home starts exactly as the splash asked.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        val c = Robolectric.buildActivity(MainActivity::class.java, next).setup().also { opened += it }
        settle(service(c.get()))
        // Six latest comics are expected once the screen's requests have settled.
        assertEquals(6, c.get().findViewById<RecyclerView>(R.id.latest_recycler_view).adapter?.itemCount)
    }

    @Test
    fun nonVipAndExpiredVipTakeTheAdlessPathHome() {
        // No key passes the VIP check: each of these is not a valid VIP, and without the ad SDK the splash goes home.
        listOf("0" to "", "1" to "", "1" to "2020-01-01 00:00:00", "1" to "2020-01-01", "1" to "1577836800", "1" to "永久")
            .forEach { (vip, time) ->
                SharedPreferencesManager.getInstance(app).saveLoginStatus(true, "1", "reader", vip = vip, vipTime = time)
                // A new splash reads the login saved just above. Every pair must still route
                // straight to MainActivity, and the vip/time pair is the assertion message so a
                // failing combination is named.
                val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("$vip/$time", MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
                assertTrue(splash.isFinishing)
            }
    }

    @Test
    fun homeShowsServerBannersLatestHotAndTags() {
        // home() has already settled the requests, so these lists hold server data. Banner titles
        // go through items, because ViewPager2 lays out only one page.
        val home = home()
        assertEquals(listOf("星河守望者 全新篇章", "夏日便当屋 温情完结", "雾港侦探社 本周热读"),
            ComicScreens.items((home.findViewById<ViewPager2>(R.id.banner_viewpager).getChildAt(0) as RecyclerView), R.id.banner_title))
        // One indicator per banner, so three.
        assertEquals(3, home.findViewById<ViewGroup>(R.id.banner_indicator).childCount)
        assertEquals(listOf("雾港侦探社", "剑与麻辣烫", "灵狐书院", "星河守望者", "星光练习生", "放学后的天台"),
            ComicScreens.items(home.findViewById(R.id.latest_recycler_view), R.id.comic_name))
        assertEquals(listOf("星河守望者", "樱花坡的约定", "雾港侦探社", "夏日便当屋", "灵狐书院", "深夜便利店"),
            ComicScreens.items(home.findViewById(R.id.hot_recycler_view), R.id.comic_name))
        // The fixed featured chip comes first, then the server's tags; later tests click these
        // chips by index in this order.
        assertEquals(listOf("精选", "热血", "恋爱", "搞笑", "悬疑", "奇幻", "校园"), tags(home))
    }

    @Test
    fun homeFallsBackToDefaultBannersWhenServerFails() {
        // serverDown points the API host at a closed port only while home() builds and settles the
        // screen, so every request fails.
        val home = serverDown { home() }
        // On failure, three built-in banners are shown, the tag row keeps only the featured chip,
        // and the latest list never gets an adapter.
        assertEquals(listOf("热门漫画推荐", "新漫画上线", "限时优惠活动"),
            ComicScreens.items((home.findViewById<ViewPager2>(R.id.banner_viewpager).getChildAt(0) as RecyclerView), R.id.banner_title))
        assertEquals(3, home.findViewById<ViewGroup>(R.id.banner_indicator).childCount)
        assertEquals(listOf("精选"), tags(home))
        assertEquals(null, home.findViewById<RecyclerView>(R.id.latest_recycler_view).adapter)
    }

    @Test
    fun tagComicsLoadAndComeFromCacheOnNextPick() {
        val home = home()
        val tagsBox = home.findViewById<ViewGroup>(R.id.tags_container)
        val list = home.findViewById<RecyclerView>(R.id.tag_comic_recycler_view)
        // Clicks chip i and waits until the tag list shows exactly the expected names, in any
        // order, then settles what is left. Each pick must show the tag list and hide the home
        // scroll content.
        fun pick(i: Int, expected: Set<String>) {
            tagsBox.getChildAt(i).performClick()
            assertTrue(TestSupport.waitUntil { ComicScreens.items(list, R.id.comic_name).toSet() == expected })
            settle(service(home))
            assertEquals(View.VISIBLE, list.visibility)
            assertEquals(View.GONE, home.findViewById<View>(R.id.scroll_view_content).visibility)
        }
        val hotBlood = setOf("星河守望者", "铁锈城", "龙骑少女")
        // Chip 1 is the first server tag; chip 2 follows it.
        pick(1, hotBlood)
        pick(2, setOf("樱花坡的约定", "深夜便利店", "放学后的天台", "星光练习生"))
        // Back on 热血 with the server gone: the list can only come from the cache of the first pick.
        serverDown { pick(1, hotBlood) }
        // Chip 0 is the featured entry, and picking it must bring the home content and its latest
        // list back.
        tagsBox.getChildAt(0).performClick()
        TestSupport.waitUntil { home.findViewById<View>(R.id.scroll_view_content).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.latest_recycler_view).visibility)
    }

    /** Waits for the server's answers, then runs the screen on past its 500 ms list delay; what the tag list shows. */
    private fun shown(home: MainActivity): List<String> {
        // Settling first means every answer is handled before idleFor moves the main looper's
        // clock on two seconds so delayed posts run. items binds each position, so rows off screen
        // are counted too.
        settle(service(home))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return ComicScreens.items(home.findViewById(R.id.tag_comic_recycler_view), R.id.comic_name)
    }

    /** A finger drag up on the laid-out tag list, which ends at rest at its bottom. */
    private fun dragToBottom(home: MainActivity) {
        val list = home.findViewById<RecyclerView>(R.id.tag_comic_recycler_view)
        // rows lays the list out at 1080 by 20000 before the touch, so it has children and a size
        // for the drag to act on.
        ComicScreens.rows(list, View.NO_ID)
        // The three events share the down time t and are spaced 1000 ms apart. DOWN at y 900, MOVE
        // to 500 and UP at 500 make a slow 400 px upward drag.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)
            .forEachIndexed { i, (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, action, 500f, y, 0)) }
    }

    @Test
    fun tagPagingGoesOnAfterTheCachedPageAndDropsTheOldTagsPage() {
        val home = home()
        // pages of 2, so 热血 (3 comics) and 恋爱 (4) have a second page
        MainActivity::class.java.getDeclaredField("PAGE_SIZE").apply { isAccessible = true }.setInt(home, 2)
        val box = home.findViewById<ViewGroup>(R.id.tags_container)
        box.getChildAt(1).performClick()
        val hotBlood = shown(home)
        box.getChildAt(2).performClick()
        val love = shown(home)
        box.getChildAt(1).performClick()
        // Picking 热血 again must show the same first page as before.
        assertEquals(hotBlood, shown(home))
        dragToBottom(home)
        val all = shown(home)
        // Three rows with three distinct names: page 2 was appended after the cached page without
        // repeating any comic.
        assertEquals(listOf(3, 3), listOf(all.size, all.toSet().size))
        // 恋爱 from the cache, its page 2 requested, then 热血 picked before the answer
        box.getChildAt(2).performClick()
        assertEquals(love, shown(home))
        // The drag asks for the second page of 恋爱; 热血 is then picked before that answer is handled
        // and must show only its own first page.
        dragToBottom(home)
        box.getChildAt(1).performClick()
        assertEquals(hotBlood, shown(home))
    }

    @Test
    fun tagAnswerAfterFeaturedIsPickedIsDropped() {
        val home = home()
        val box = home.findViewById<ViewGroup>(R.id.tags_container)
        synchronized(TestSupport.server) { // the server answers 搞笑 only after 精选 is picked
            // The 100 ms idle lets the 搞笑 pick post its request before 精选 is clicked, all inside
            // the locked block.
            box.getChildAt(3).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            box.getChildAt(0).performClick()
        }
        // shown settles the answer released when the block exits; the checks below require that
        // answer to have changed nothing on screen.
        shown(home)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.scroll_view_content).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tag_comic_recycler_view).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.loading_progress).visibility)
        // The stored entry under tag_comic_3 is still empty, so the late answer was not cached
        // either.
        assertEquals("", SharedPreferencesManager.getInstance(app).getString("tag_comic_3", ""))
    }

    @Test
    fun updateDialogWhenServerVersionIsNewerNoneWhenEqual() {
        try {
            // serverVersion changes server-wide state, so the finally block restores 1.0 whatever
            // fails in between.
            serverVersion("1.0.1")
            home()
            // single() fails if the dialog appears zero times or more than once.
            val dialog = dialogs("update 1.0.1").single() as AlertDialog
            assertTrue(shadowOf(dialog).isCancelable)
            // The positive button opens the download URL. idle runs the click's posted work, and
            // the application's shadow records the view intent.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("http://127.0.0.1/1.0.1.apk", shadowOf(app).nextStartedActivity?.dataString)
            serverVersion("1.0")
            // Equal version: a fresh home screen must show no dialog with this text.
            home()
            assertTrue(dialogs("update 1.0").isEmpty())
        } finally {
            serverVersion("1.0")
        }
    }

    @Test
    fun versionComparisonIsNumericPartByPartAndForcedUpdateCannotBeDismissed() {
        try {
            // app version is 1.0
            mapOf("1.0.0" to false, "0.9.9" to false, "1.00" to false, "1.0-beta" to false, "1.1" to true, "1.0.10" to true, "10" to true)
                .forEach { (version, newer) ->
                    serverVersion(version)
                    home()
                    // The version string is the assertion message, so a failing case names itself.
                    assertEquals(version, newer, dialogs("update $version").isNotEmpty())
                }
            serverVersion("2.0", force = true)
            home()
            val forced = dialogs("update 2.0").single() as AlertDialog
            // A forced update's dialog cannot be cancelled and hides its negative button.
            assertFalse(shadowOf(forced).isCancelable)
            assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        } finally {
            serverVersion("1.0")
        }
    }

    @Test
    fun announcementIsShownOncePerSession() {
        // set with a null receiver works only on a static field. The flag therefore outlives
        // single screens, and resetting it keeps this test independent of order.
        MainActivity::class.java.getDeclaredField("isAnnouncementShownInSession").apply { isAccessible = true }.set(null, false)
        val content = "欢迎使用本地测试服务器，所有数据仅保存在内存中。"
        home()
        val shown = dialogs(content)
        assertEquals(1, shown.size)
        assertTrue(shown.single().isShowing)
        shown.single().dismiss()
        // A second home screen in the same session must not show the announcement again; the count
        // stays at the one dialog already dismissed.
        home()
        assertEquals(1, dialogs(content).size)
    }
}
