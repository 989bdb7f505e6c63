/*
 * Covers the comic list adapter's image rebinding, the search screen and the ranking screen,
 * against the stub server started before each test. Search is driven by typing into the edit text
 * and clicking the button, or through the keyboard's search action. Results are read with
 * ComicScreens.rows, which lays the list out first. Each ranking tab is compared with the order
 * the server returns when its endpoint is queried directly over HTTP.
 */
package com.example.myapplication

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchAndRankingTest {

    @Before
    fun setUp() {
        TestSupport.start()
    }

    private fun search(activity: SearchActivity, keyword: String) {
        activity.findViewById<EditText>(R.id.search_edit_text).setText(keyword)
        activity.findViewById<Button>(R.id.search_button).performClick()
    }

    /**
     * Row 0 has a cover URL no earlier load has cached, and row 1 has none. The shared helper
     * binds 0, rebinds to 1 before the cover arrives, and expects the placeholder to stay.
     */
    @Test
    fun aComicRowReboundToOneWithoutCoverKeepsThePlaceholder() =
        ComicAdapter(mutableListOf(Comic("1", "a", coverImage = freshPicture("cover")), Comic("2", "b", coverImage = ""))) {}
            .assertReboundRowKeepsPlaceholder(0, 1) { it.comicCover }

    @Test
    fun searchFindsByKeywordIgnoresBlankAndOpensDetail() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.search_results_recycler_view)

        // a blank keyword sends nothing: the server would refuse it and the screen would say so
        search(activity, "   ")
        // Waits half a second for any toast; none may appear, and the adapter must stay empty.
        TestSupport.waitUntil(500) { ShadowToast.getTextOfLatestToast() != null }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(0, results.adapter!!.itemCount)

        search(activity, "侦探")
        // rows lays the list out, so this waits until at least one result row exists.
        assertTrue(TestSupport.waitUntil { ComicScreens.rows(results, R.id.comic_name).isNotEmpty() })
        assertEquals(listOf("雾港侦探社"), ComicScreens.rows(results, R.id.comic_name))

        // click lays the list out and clicks position 0. The started intent must carry that
        // comic's id, its name and a cover URL.
        ComicScreens.click(results, 0)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, detail.component?.className)
        assertEquals("9", detail.getStringExtra("comic_id"))
        assertEquals("雾港侦探社", detail.getStringExtra("comic_name"))
        assertTrue(detail.getStringExtra("comic_cover")!!.endsWith("/img/cover/9.png"))
    }

    @Test
    fun searchWithoutMatchSaysSoAndClearsOldResults() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.search_results_recycler_view)
        // The keyboard's search action runs the same search as the button; this keyword matches
        // two comics.
        activity.findViewById<EditText>(R.id.search_edit_text).apply { setText("星") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(TestSupport.waitUntil { results.adapter!!.itemCount == 2 })

        search(activity, "没有这部漫画")
        // A search with no match must show a toast and empty the list rather than keep the two
        // earlier rows.
        assertTrue(TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "没有找到相关漫画" })
        assertEquals(0, results.adapter!!.itemCount)
    }

    /** The names of a ranking as the server orders it, asked for directly. */
    private fun serverOrder(action: String): List<String> {
        // Asks the stub server directly for page 1 with size 20, bypassing the app.
        val url = "${TestSupport.server.baseUrl}/app_management_api.php?action=$action&page=1&size=20"
        val list = JSONObject(URL(url).readText()).getJSONArray("list")
        return (0 until list.length()).map { list.getJSONObject(it).getString("name") }
    }

    @Test
    fun eachRankingShowsTheServersOrderAndSwitchingChangesIt() {
        val activity = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.ranking_recycler_view)
        val tabs = activity.findViewById<LinearLayout>(R.id.ranking_tabs)
        // One action per tab, in tab order.
        val actions = listOf("comic_daily", "comic_daily_ranking", "comic_weekly_ranking", "comic_completed_ranking",
            "comic_serial_ranking", "comic_favorites_ranking", "comic_monthly_ticket_ranking")
        assertEquals(actions.size, tabs.childCount)

        var shown = emptyList<String>()
        actions.forEachIndexed { index, action ->
            val expected = serverOrder(action)
            // Each ranking must differ from the one shown before; otherwise a tab that failed to
            // switch would still pass.
            assertNotEquals(shown, expected)
            // The first ranking is expected on launch, so only the later tabs are clicked.
            if (index > 0) tabs.getChildAt(index).performClick()
            // The wait's result is ignored; the assertEquals below reports any mismatch under the
            // action's name.
            TestSupport.waitUntil { ComicScreens.rows(list, R.id.comic_name) == expected }
            shown = ComicScreens.rows(list, R.id.comic_name)
            assertEquals(action, expected, shown)
        }
    }
}
