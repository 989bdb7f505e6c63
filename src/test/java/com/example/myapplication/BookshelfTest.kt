/*
 * Drives the bookshelf screen under Robolectric, with TestSupport.start run before each test, and
 * checks its favourite list, its logged-out, empty and failed states, and its bottom bar.
 * Favourites are added and read back directly through ComicScreens.api, so each check can compare
 * what the screen shows with what the server holds. Each shelf is built only after the favourites
 * or login it should show are in place.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.BookshelfAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.util.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {

    @Before
    fun setUp() {
        TestSupport.start()
    }

    /**
     * Builds a new BookshelfActivity and takes it through setup; each call gives a separate
     * screen.
     */
    private fun shelf() = Robolectric.buildActivity(BookshelfActivity::class.java).setup().get()

    private fun BookshelfActivity.list() = findViewById<RecyclerView>(R.id.rv_bookshelf)

    private fun BookshelfActivity.tip() = findViewById<TextView>(R.id.tv_bookshelf_tip)

    /**
     * Asks the server for the user's favourites, passing the first two parts of the login triple,
     * and keeps only the names in the order returned.
     */
    private fun favourites(user: Triple<String, String, String>) =
        ComicScreens.await { ok, fail -> ComicScreens.api.getUserFavorites(user.first, user.second, ok, fail) }.map { it.name }

    @Test
    fun listsTheFavouritesOpensOneAndALongPressRemovesOneAfterConfirmation() {
        val user = ComicScreens.login()
        // Favourites 1 and 9 are added before the shelf is built; the shelf lists them as 星河守望者
        // then 雾港侦探社, so row 1 is comic 9.
        listOf("1", "9").forEach { id ->
            ComicScreens.await<Unit> { ok, fail -> ComicScreens.api.addFavorite(user.first, user.second, id, { ok(Unit) }, fail) }
        }
        val shelf = shelf()
        assertTrue(TestSupport.waitUntil { shelf.list().adapter!!.itemCount == 2 })
        assertEquals(listOf("星河守望者", "雾港侦探社"), ComicScreens.rows(shelf.list(), R.id.tv_comic_name))
        assertEquals(View.GONE, shelf.tip().visibility)

        // nextStartedActivity takes the intent off Robolectric's queue, which is why the check
        // before confirming can expect null.
        ComicScreens.click(shelf.list(), 1)
        val detail = shadowOf(shelf).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, detail.component?.className)
        assertEquals("9", detail.getStringExtra("comic_id"))
        assertEquals("雾港侦探社", detail.getStringExtra("comic_name"))

        // cancelling keeps the comic; confirming removes it here and on the server
        val row = shelf.list().findViewHolderForAdapterPosition(0)!!.itemView
        // The same row view, for comic 1, is long-pressed twice: the first time to cancel, the
        // second time to confirm.
        row.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The condition never holds, so this waits the full 500 ms, which is time for a removal to
        // show had cancelling started one.
        TestSupport.waitUntil(500) { false }
        assertEquals(2, shelf.list().adapter!!.itemCount)
        row.performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The long press must open only the dialog and not the detail screen.
        assertEquals(null, shadowOf(shelf).nextStartedActivity)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the toast gives the removal time to finish before both the list and the
        // server are read.
        assertTrue(TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "已移出书架" })
        assertEquals(listOf("雾港侦探社"), ComicScreens.rows(shelf.list(), R.id.tv_comic_name))
        assertEquals(listOf("雾港侦探社"), favourites(user))
    }

    @Test
    fun aRowReboundToAComicWithoutCoverKeepsThePlaceholder() {
        // Position 0 has a cover picture and position 1 has an empty cover string; both go to
        // assertReboundRowKeepsPlaceholder together with the cover view.
        BookshelfAdapter(listOf(Comic("1", "a", coverImage = freshPicture("cover")), Comic("2", "b", coverImage = "")), {}, {})
            .assertReboundRowKeepsPlaceholder(0, 1) { it.ivComicCover }
    }

    @Test
    fun loggedOutPromptsLoginAnEmptyOrFailedShelfSaysSoAndTheBarPicksLoginOrProfile() {
        val prefs = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())
        // No login has been saved yet, so the first shelf shows the login prompt, and both the tip
        // and the bar's my item open MyActivity.
        val out = shelf()
        assertEquals("登录后查看书架，点击登录", out.tip().text.toString())
        out.tip().performClick()
        assertEquals(MyActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)
        out.findViewById<View>(R.id.nav_item_my).performClick()
        assertEquals(MyActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)

        ComicScreens.login()
        // After a login with no favourites, the tip changes and the list is hidden; the my item
        // now opens the profile and finishes the shelf.
        val empty = shelf()
        assertTrue(TestSupport.waitUntil { empty.tip().text.toString() == "书架还是空的" })
        assertEquals(View.GONE, empty.list().visibility)
        empty.findViewById<View>(R.id.nav_item_my).performClick()
        assertEquals(UserProfileActivity::class.java.name, shadowOf(empty).nextStartedActivity.component?.className)
        assertTrue(empty.isFinishing)

        // A saved login whose token is "expired" must make the load fail, and the test checks both
        // the tip and a toast that starts with the failure prefix.
        prefs.saveLoginStatus(true, token = "expired")
        val failed = shelf()
        assertTrue(TestSupport.waitUntil { failed.tip().text.toString() == "加载书架失败" })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载书架失败: "))
    }
}
