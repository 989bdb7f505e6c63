/*
 * Screen tests for ComicDetailActivity under Robolectric, built on the data that TestSupport.start
 * prepares before each test (comic 1 with three chapters, for example). open launches the screen
 * with only a comic id and waits for the asynchronous load. Separate tests cover the chapter order
 * toggle, starting the reader and catalogue, favourites and comments as a logged-in user, refusals
 * without login, blank text or a valid token, and an unknown comic. Server state is read back
 * through ComicScreens.api so that every screen action is confirmed on the server, not just in the
 * UI.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CommentAdapter
import com.example.myapplication.model.Comment
import com.example.myapplication.util.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComicDetailTest {

    /**
     * Chapter names of comic 1 in the screen's default order.
     */
    private val ascending = listOf("第1话 启程", "第2话 边境", "第3话 虚空")

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from the same data.
        TestSupport.start()
    }

    /** Opens the detail screen with comic_id alone, as CategoryActivity does, and waits for name and chapters. */
    private fun open(comicId: String, loaded: Boolean = true): ComicDetailActivity {
        // Only comic_id is passed; name, cover and chapters must all come from the server.
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity::class.java).putExtra("comic_id", comicId)
        val activity = Robolectric.buildActivity(ComicDetailActivity::class.java, intent).setup().get()
        // Waits until the name and at least one chapter row are shown. Pass loaded false when the
        // load is expected to fail.
        if (loaded) assertTrue(TestSupport.waitUntil {
            activity.findViewById<TextView>(R.id.comic_name).text.isNotEmpty() && activity.chapters().isNotEmpty()
        })
        return activity
    }

    /**
     * Text of each chapter_name in the chapter list, in displayed order.
     */
    private fun ComicDetailActivity.chapters() = ComicScreens.rows(findViewById(R.id.chapters_recycler_view), R.id.chapter_name)

    /**
     * Favourite comic ids stored on the server for the user, where first is the user id and second
     * is the token.
     */
    private fun favourites(user: Triple<String, String, String>) =
        ComicScreens.await { ok, fail -> ComicScreens.api.getUserFavorites(user.first, user.second, ok, fail) }.map { it.id }

    private fun awaitToast(text: String) =
        assertTrue("toast $text", TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text })

    @Test
    fun aCommentRowReboundToOneWithoutAvatarKeepsThePlaceholder() {
        val adapter = CommentAdapter(mutableListOf(Comment(avatar = freshPicture("avatar")), Comment(avatar = null),
            Comment(avatar = freshPicture("avatar")), Comment(avatar = "")))
        // Binds each row with a picture, then rebinds it to the next item: first a null avatar
        // (0→1), then an empty one (2→3).
        for (first in listOf(0, 2)) adapter.assertReboundRowKeepsPlaceholder(first, first + 1) { it.avatar }
    }

    @Test
    fun showsNameInfoAndChaptersFlipsTheirOrderAndOpensReaderAndCatalogue() {
        val activity = open("1")
        assertEquals("星河守望者", activity.findViewById<TextView>(R.id.comic_name).text.toString())
        assertEquals("少年守望者在星河边境对抗虚空的故事。", activity.findViewById<TextView>(R.id.comic_info).text.toString())
        assertEquals(ascending, activity.chapters())

        val order = activity.findViewById<Button>(R.id.order_button)
        // One tap reverses the list and relabels the button "倒序".
        order.performClick()
        assertEquals(ascending.reversed(), activity.chapters())
        assertEquals("倒序", order.text.toString())

        // a tap opens the chapter tapped; "read" starts at the first chapter whatever the order
        ComicScreens.click(activity.findViewById(R.id.chapters_recycler_view), 0)
        // After the reversal, row 0 is chapter 3 (id 1003).
        ComicScreens.assertOpensReader(shadowOf(activity).nextStartedActivity, "1003", "第3话 虚空", "1")
        activity.findViewById<Button>(R.id.read_button).performClick()
        // The read button still starts at chapter 1 (id 1001) in reversed order.
        ComicScreens.assertOpensReader(shadowOf(activity).nextStartedActivity, "1001", "第1话 启程", "1")

        order.performClick()
        // A second tap restores the ascending order.
        assertEquals(ascending, activity.chapters())

        activity.findViewById<Button>(R.id.catalog_button).performClick()
        val catalogue = shadowOf(activity).nextStartedActivity
        assertEquals(ComicCatalogActivity::class.java.name, catalogue.component?.className)
        assertEquals("1", catalogue.getStringExtra(ComicCatalogActivity.EXTRA_COMIC_ID))
        assertEquals("星河守望者", catalogue.getStringExtra(ComicCatalogActivity.EXTRA_COMIC_NAME))
        // Only the suffix is checked, so the host part of the cover URL can vary.
        assertTrue(catalogue.getStringExtra(ComicCatalogActivity.EXTRA_COMIC_COVER)!!.endsWith("/img/cover/1.png"))
    }

    @Test
    fun loggedInUserAddsAndRemovesFavouriteAndComments() {
        // Returns the user as (id, token, name).
        val user = ComicScreens.login()
        val activity = open("3")
        val favourite = activity.findViewById<Button>(R.id.favorite_button)

        favourite.performClick()
        // The request is asynchronous, so the toast is awaited rather than read at once.
        awaitToast("收藏成功")
        assertEquals(listOf("3"), favourites(user))
        assertEquals("已收藏", favourite.text.toString())
        // reopened, the screen shows the favourite without a toast, and one tap removes it
        ShadowToast.reset()
        // A second screen for the same comic must pick up the favourite state from the server.
        val again = open("3").findViewById<Button>(R.id.favorite_button)
        assertTrue(TestSupport.waitUntil { again.text.toString() == "已收藏" })
        assertNull(ShadowToast.getTextOfLatestToast())
        again.performClick()
        awaitToast("已取消收藏")
        assertEquals(emptyList<String>(), favourites(user))

        // The user id makes the text unique to this user.
        val text = "汤底一绝 ${user.first}"
        val box = activity.findViewById<EditText>(R.id.comment_edit_text)
        box.setText(text)
        activity.findViewById<Button>(R.id.send_comment_button).performClick()
        awaitToast("评论成功")
        // first() must be the newest comment, so the server is expected to list comments newest
        // first.
        val newest = ComicScreens.await { ok, fail -> ComicScreens.api.getComments("3", onSuccess = ok, onError = fail) }.list.comments.first()
        assertEquals(text, newest.content)
        assertEquals(user.third, newest.username)
        // The input box is emptied after a successful send.
        assertEquals("", box.text.toString())
        val comments = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        assertTrue(TestSupport.waitUntil { text in ComicScreens.rows(comments, R.id.comment_content) })
    }

    @Test
    fun favouriteAndCommentRefusedWithoutLoginTextOrValidToken() {
        val activity = open("5")
        val favourite = activity.findViewById<Button>(R.id.favorite_button)
        val box = activity.findViewById<EditText>(R.id.comment_edit_text)
        val send = activity.findViewById<Button>(R.id.send_comment_button)

        favourite.performClick()
        // Without login the refusal appears at once, so no wait is needed.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        box.setText("路过")
        send.performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())

        val user = ComicScreens.login()
        // Whitespace-only text is refused as empty.
        box.setText("   ")
        send.performClick()
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast())
        val comments = ComicScreens.await { ok, fail -> ComicScreens.api.getComments("5", onSuccess = ok, onError = fail) }
        // Confirms that the refused comment never reached the server.
        assertTrue(comments.list.comments.none { it.username == user.third })

        // a token the server no longer knows: refused, and the button stays as it was
        SharedPreferencesManager.getInstance(activity).saveLoginStatus(true, token = "stale")
        favourite.performClick()
        assertTrue(TestSupport.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("操作失败") == true })
        // After the failed request the button keeps its "收藏" label and no favourite is stored.
        assertEquals("收藏", favourite.text.toString())
        assertEquals(emptyList<String>(), favourites(user))
    }

    @Test
    fun unknownComicShowsAnErrorAndNoChapters() {
        // Opened without waiting, because the name and chapters never arrive.
        val activity = open("9999", loaded = false)
        awaitToast("获取漫画详情失败: 漫画不存在")
        assertEquals(emptyList<String>(), activity.chapters())
        assertEquals("", activity.findViewById<TextView>(R.id.comic_name).text.toString())
    }
}
