/*
 * Robolectric tests for ReadingHistoryActivity and MembershipServiceActivity, run on the setup
 * from TestSupport.start. History records are written through ComicScreens.api.addReadRecord
 * before the screen opens, so the list must show what the server holds. Other tests cover the
 * logged-out exit and the empty state, membership prices and VIP state loaded from the server, and
 * raising the selected price option.
 */
package com.example.myapplication

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ReadingHistoryAdapter
import com.example.myapplication.model.ReadingHistoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryAndMembershipTest {

    @Before
    fun setUp() {
        TestSupport.start()
    }

    private fun history() = Robolectric.buildActivity(ReadingHistoryActivity::class.java).setup().get()

    private fun membership() = Robolectric.buildActivity(MembershipServiceActivity::class.java).setup().get()

    private fun MembershipServiceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * addReadRecord's onSuccess takes no value, so it is wrapped to report Unit.
     */
    private fun record(user: Triple<String, String, String>, comicId: String, chapterId: String) =
        ComicScreens.await<Unit> { ok, fail ->
            ComicScreens.api.addReadRecord(user.first, user.second, comicId, chapterId, onSuccess = { ok(Unit) }, onError = fail)
        }

    @Test
    fun aHistoryRowReboundToOneWithoutCoverKeepsThePlaceholder() =
        ReadingHistoryAdapter(listOf(ReadingHistoryItem(coverUrl = freshPicture("cover")), ReadingHistoryItem())) {}
            .assertReboundRowKeepsPlaceholder(0, 1) { it.ivCover }

    @Test
    fun historyListsWhatTheReaderRecordedAndOpensItsChapter() {
        val user = ComicScreens.login()
        record(user, "1", "1002")
        // Recorded last, so comic 9 is listed first below.
        record(user, "9", "9001")
        val history = history()
        val list = history.findViewById<RecyclerView>(R.id.rv_reading_history)
        // Waits for both records to load before reading the rows.
        assertTrue(TestSupport.waitUntil { list.adapter!!.itemCount == 2 })
        assertEquals(listOf("雾港侦探社", "星河守望者"), ComicScreens.rows(list, R.id.tv_history_comic_name))
        // Row 1 is comic 1, whose recorded chapter was 1002.
        assertEquals("第2话 边境", ComicScreens.rows(list, R.id.tv_history_chapter_name)[1])
        assertEquals(View.GONE, history.findViewById<View>(R.id.ll_empty_state).visibility)

        ComicScreens.click(list, 1)
        // Tapping row 1 opens chapter 1002 of comic 1.
        ComicScreens.assertOpensReader(shadowOf(history).nextStartedActivity, "1002", "第2话 边境", "1")
    }

    @Test
    fun historyClosesWithANoticeLoggedOutAndShowsTheEmptyStateWithoutRecords() {
        val out = history()
        // A logged-out user is turned away at once and the screen finishes.
        assertTrue(out.isFinishing)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())

        ComicScreens.login()
        val empty = history()
        // The user is logged in but has no records, so the empty state shows and the list is
        // hidden.
        assertTrue(TestSupport.waitUntil { empty.findViewById<View>(R.id.ll_empty_state).visibility == View.VISIBLE })
        assertEquals(View.GONE, empty.findViewById<View>(R.id.rv_reading_history).visibility)
    }

    @Test
    fun membershipShowsTheServersPricesAndTheUsersVipStateAndSelectsAnOption() {
        val out = membership()
        // Without login the defaults are shown.
        assertEquals("未登录", out.text(R.id.tv_member_status))
        assertEquals("用户名", out.text(R.id.tv_user_nickname))

        val user = ComicScreens.login()
        val member = membership()
        // Waits for the last price, which means the server's package list has loaded.
        assertTrue(TestSupport.waitUntil { member.text(R.id.tv_price_4) == "138元" })
        assertEquals(listOf("15元", "40元", "75元", "138元"),
            listOf(R.id.tv_price_1, R.id.tv_price_2, R.id.tv_price_3, R.id.tv_price_4).map { member.text(it) })
        // the server sells nothing: a user it made is not VIP
        assertEquals("已过期", member.text(R.id.tv_member_status))
        assertEquals(user.third, member.text(R.id.tv_user_nickname))

        member.findViewById<View>(R.id.ll_price_option_3).performClick()
        val raised = listOf(R.id.ll_price_option_1, R.id.ll_price_option_2, R.id.ll_price_option_3, R.id.ll_price_option_4)
            .map { member.findViewById<View>(it).elevation }
        // Only the tapped option is raised, to elevation 4; the others stay at 1.
        assertEquals(listOf(1f, 1f, 4f, 1f), raised)
    }
}
