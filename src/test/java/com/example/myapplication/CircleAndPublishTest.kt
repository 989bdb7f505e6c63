/*
 * Tests the circle feed, a post's detail screen and the publish screen, with TestSupport.start run
 * before each test. rowOf waits until a post's row is shown, and if asked, until its related comic
 * has appeared; comicOf then reads that comic's name or null from the same child index. The
 * publishing test runs the input checks in order: not logged in, a login the server refuses, blank
 * text, and 501 characters. It then makes a valid 500 character post with a comic picked in
 * ComicSelectionDialog, and that post must appear in a new feed. Post texts carry a random UUID,
 * so a check for a text matches only the post made here.
 */
package com.example.myapplication

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CirclePostAdapter
import com.example.myapplication.model.CirclePost
import com.example.myapplication.util.SharedPreferencesManager
import java.net.URL
import java.util.UUID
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CircleAndPublishTest {

    /**
     * Text of a post the tests expect in the feed, with 星河守望者 as its related comic.
     */
    private val recommend = "推荐一部最近在追的星河守望者，设定很棒。"

    @Before
    fun setUp() {
        TestSupport.start()
    }

    private fun CircleActivity.list() = findViewById<RecyclerView>(R.id.comments_recycler_view)

    /** The feed's row showing [content], once its related comic (if any) has been looked up. */
    private fun CircleActivity.rowOf(content: String, comicShown: Boolean): Int {
        // Starts at -1 and is updated inside the wait, so the index from the last successful check
        // is the one returned.
        var at = -1
        assertTrue("row $content", TestSupport.waitUntil {
            at = ComicScreens.rows(list(), R.id.post_content).indexOf(content)
            at >= 0 && (!comicShown || list().getChildAt(at).findViewById<View>(R.id.comic_container).visibility == View.VISIBLE)
        })
        return at
    }

    /**
     * Returns null when the row's comic container is hidden; otherwise returns the comic name
     * shown.
     */
    private fun CircleActivity.comicOf(row: Int) = list().getChildAt(row).findViewById<View>(R.id.comic_container).let {
        if (it.visibility == View.VISIBLE) list().getChildAt(row).findViewById<TextView>(R.id.comic_name).text.toString() else null
    }

    /**
     * Builds the detail screen from any intent it is given, so a test can pass either the feed's
     * intent or one with no post.
     */
    private fun detail(intent: Intent) = Robolectric.buildActivity(CirclePostDetailActivity::class.java, intent).setup().get()

    private fun awaitToast(text: String) =
        assertTrue("toast $text", TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text })

    @Test
    fun aPostRowReboundToOneWithoutAvatarOrCoverKeepsThePlaceholders() {
        // Only the avatar and the comic image differ; every post has the same comic id and title.
        fun post(avatar: String?, cover: String?) = CirclePost("1", "2", "u", avatar, "c", "2026-01-01 00:00:00", 0, 0, "1",
            resourceId = "7", topicId = null, topicUsername = null, comicTitle = "灵狐书院", comicImage = cover)
        // Positions 0 and 2 have an avatar picture, 1 has a null avatar and 3 an empty one;
        // position 4 has a cover and 5 an empty cover.
        val adapter = CirclePostAdapter(mutableListOf(post(freshPicture("avatar"), null), post(null, null),
            post(freshPicture("avatar"), null), post("", null), post(null, freshPicture("cover")), post(null, "")))
        // The pairs (0,1) and (2,3) check the avatar against a null and an empty value, and (4,5)
        // checks the comic cover.
        for (first in listOf(0, 2)) adapter.assertReboundRowKeepsPlaceholder(first, first + 1) { it.avatar }
        adapter.assertReboundRowKeepsPlaceholder(4, 5) { it.comicCover }
    }

    @Test
    fun circleShowsAPostWithItsRelatedComicAndOpensItsDetailWithTheReplies() {
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val row = circle.rowOf(recommend, comicShown = true)
        assertEquals("星河守望者", circle.comicOf(row))
        assertEquals(null, circle.comicOf(circle.rowOf("今天的天气适合看漫画。", comicShown = false)))
        // replies are not posts of the feed
        assertFalse("同推，作画超好。" in ComicScreens.rows(circle.list(), R.id.post_content))

        ComicScreens.click(circle.list(), row)
        val open = shadowOf(circle).nextStartedActivity
        assertEquals(CirclePostDetailActivity::class.java.name, open.component?.className)
        // The feed passes the whole post as a Parcelable, and its id and comic name must match the
        // recommended post.
        val post = open.getParcelableExtra<CirclePost>(CirclePostDetailActivity.EXTRA_POST)!!
        assertEquals("1" to "星河守望者", post.id to post.comicName)

        val detail = detail(open)
        assertEquals(recommend, detail.findViewById<TextView>(R.id.post_content).text.toString())
        val replies = detail.findViewById<RecyclerView>(R.id.comments_recycler_view)
        assertTrue(TestSupport.waitUntil { replies.adapter!!.itemCount > 0 })
        assertEquals(listOf("同推，作画超好。"), ComicScreens.rows(replies, R.id.comment_content))

        circle.findViewById<View>(R.id.btn_publish).performClick()
        assertEquals(PublishPostActivity::class.java.name, shadowOf(circle).nextStartedActivity.component?.className)
    }

    @Test
    fun detailOfAPostWithoutRepliesIsEmptyAndWithoutAPostIsAnError() {
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        ComicScreens.click(circle.list(), circle.rowOf("今天的天气适合看漫画。", comicShown = false))
        val quiet = detail(shadowOf(circle).nextStartedActivity)
        assertTrue(TestSupport.waitUntil { quiet.findViewById<View>(R.id.empty_comments_text).visibility == View.VISIBLE })
        assertEquals(0, quiet.findViewById<RecyclerView>(R.id.comments_recycler_view).adapter!!.itemCount)

        // An intent without EXTRA_POST shows the error layout with the invalid id message.
        val none = detail(Intent(RuntimeEnvironment.getApplication(), CirclePostDetailActivity::class.java))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.error_layout).visibility)
        assertEquals("无效的动态ID", none.findViewById<TextView>(R.id.error_text).text.toString())
    }

    @Test
    fun publishingRefusesLoggedOutEmptyAndOverlongTextAndPostsWithAComicPickedInTheDialog() {
        val publish = Robolectric.buildActivity(PublishPostActivity::class.java).setup().get()
        val text = publish.findViewById<EditText>(R.id.et_content)
        val send = publish.findViewById<View>(R.id.btn_confirm_publish)
        text.setText("你好")
        send.performClick()
        awaitToast("请先登录")

        // a saved login the server doesn't know: its refusal keeps the screen open and nothing is posted
        SharedPreferencesManager.getInstance(publish).saveLoginStatus(true, userId = "no-such-user")
        // The random suffix makes this text unique, so its absence from the comments list shows
        // this attempt stored nothing.
        val refused = "p7 " + UUID.randomUUID().toString()
        text.setText(refused)
        send.performClick()
        awaitToast("评论添加失败: 用户不存在")
        assertFalse(publish.isFinishing)
        // Reads up to 1000 comments from the management API as plain text, directly from the test
        // server.
        assertFalse(refused in URL("${TestSupport.server.baseUrl}/app_management_api.php?action=app_comments&size=1000").readText())

        ComicScreens.login()
        text.setText("   ")
        send.performClick()
        awaitToast("请输入评论内容")
        // "p7 " plus 8 characters makes 11, which padEnd fills with 好 up to 500; adding one more
        // character gives 501, which is over the limit.
        val content = ("p7 " + UUID.randomUUID().toString().take(8)).padEnd(500, '好')
        text.setText(content + "好")
        send.performClick()
        awaitToast("评论内容不能超过500字")

        publish.findViewById<View>(R.id.btn_add_related).performClick()
        // The add related button opens ComicSelectionDialog, and a search for 雾港 must find exactly
        // one comic.
        val dialog = ShadowDialog.getLatestDialog() as ComicSelectionDialog
        dialog.findViewById<EditText>(R.id.et_search_comic).setText("雾港")
        dialog.findViewById<View>(R.id.btn_search).performClick()
        val found = dialog.findViewById<RecyclerView>(R.id.rv_comic_list)
        assertTrue(TestSupport.waitUntil { found.adapter!!.itemCount > 0 })
        assertEquals(listOf("雾港侦探社"), ComicScreens.rows(found, R.id.comic_name))
        // Picking the result closes the dialog and shows the comic as the related work.
        ComicScreens.click(found, 0)
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, publish.findViewById<View>(R.id.layout_related_work).visibility)
        assertEquals("雾港侦探社", publish.findViewById<TextView>(R.id.tv_related_title).text.toString())

        // exactly 500 characters pass
        text.setText(content)
        send.performClick()
        awaitToast("评论添加成功")
        // A successful post finishes the publish screen.
        assertTrue(publish.isFinishing)

        // A fresh feed must show the new post, once its related comic has appeared, with 雾港侦探社.
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        assertEquals("雾港侦探社", circle.comicOf(circle.rowOf(content, comicShown = true)))
    }
}
