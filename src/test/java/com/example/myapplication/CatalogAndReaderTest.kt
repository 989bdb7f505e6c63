/*
 * Exercises the chapter catalogue and the chapter reader, with TestSupport.start run before each
 * test. catalogue and reader build each activity from an intent that carries the extras the
 * activity reads. history reads the reading records directly from the server, so a test can see
 * what the reader saved. The tests cover a normal catalogue and an unknown comic, the reader's
 * pages and its saved record, a page row rebound after a failed image load, and a reader that
 * records nothing while logged out.
 */
package com.example.myapplication

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterImageAdapter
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogAndReaderTest {

    @Before
    fun setUp() {
        TestSupport.start()
    }

    /**
     * The comic name extra is always 灵狐书院 whatever id is passed, and the page title check depends
     * on that.
     */
    private fun catalogue(comicId: String): ComicCatalogActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicCatalogActivity::class.java)
            .putExtra(ComicCatalogActivity.EXTRA_COMIC_ID, comicId)
            .putExtra(ComicCatalogActivity.EXTRA_COMIC_NAME, "灵狐书院")
        return Robolectric.buildActivity(ComicCatalogActivity::class.java, intent).setup().get()
    }

    /**
     * The comic id is fixed at 7, and the default chapter name matches chapter 7002 as the
     * catalogue lists it.
     */
    private fun reader(chapterId: String, chapterName: String = "第2话 夫子"): ChapterReadActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChapterReadActivity::class.java)
            .putExtra("chapter_id", chapterId).putExtra("chapter_name", chapterName).putExtra("comic_id", "7")
        return Robolectric.buildActivity(ChapterReadActivity::class.java, intent).setup().get()
    }

    private fun ChapterReadActivity.pages() = findViewById<RecyclerView>(R.id.chapter_images_recycler_view)

    /**
     * Returns the readHistory list from the server's reading history, using the first two parts of
     * the login triple.
     */
    private fun history(user: Triple<String, String, String>) = ComicScreens.await { ok, fail ->
        ComicScreens.api.getReadingHistory(user.first, user.second, onSuccess = ok, onError = fail)
    }.list.readHistory

    @Test
    fun catalogueListsChaptersAndOpensTheReader() {
        val activity = catalogue("7")
        val list = activity.findViewById<RecyclerView>(R.id.chapters_recycler_view)
        assertTrue(TestSupport.waitUntil { ComicScreens.rows(list, R.id.chapter_name).isNotEmpty() })
        assertEquals(listOf("第1话 入学", "第2话 夫子", "第3话 月考"), ComicScreens.rows(list, R.id.chapter_name))
        assertEquals("共 3 章", activity.findViewById<TextView>(R.id.chapters_title).text.toString())
        assertEquals("灵狐书院", activity.findViewById<TextView>(R.id.page_title).text.toString())

        // Row 1 is 第2话 夫子, so the opened intent must carry chapter id 7002, that name, and comic
        // 7.
        ComicScreens.click(list, 1)
        ComicScreens.assertOpensReader(shadowOf(activity).nextStartedActivity, "7002", "第2话 夫子", "7")
    }

    @Test
    fun catalogueOfUnknownComicShowsTheError() {
        // The test expects the server not to know id 9999, so the catalogue shows its error and
        // hides both the list and the spinner.
        val activity = catalogue("9999")
        val error = activity.findViewById<TextView>(R.id.error_text)
        assertTrue(TestSupport.waitUntil { error.visibility == View.VISIBLE })
        assertTrue(error.text.toString(), error.text.startsWith("获取章节列表失败"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chapters_recycler_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress).visibility)
    }

    @Test
    fun readerShowsTheChaptersImagesAndSavesTheRecord() {
        val user = ComicScreens.login()
        val activity = reader("7002")
        assertEquals("第2话 夫子", activity.findViewById<TextView>(R.id.chapter_title).text.toString())
        assertTrue(TestSupport.waitUntil { activity.pages().adapter!!.itemCount > 0 })
        // This call is made for its effect on the list's rows; its result is discarded before
        // childCount is read.
        ComicScreens.rows(activity.pages(), View.NO_ID)
        assertEquals(2, activity.pages().childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress).visibility)

        // The record may arrive after the pages, so the test waits until the server reports one
        // and then expects exactly one.
        assertTrue(TestSupport.waitUntil { history(user).isNotEmpty() })
        val record = history(user).single()
        assertEquals("7", record.comicId)
        assertEquals("7002", record.chapterId)
    }

    @Test
    fun aPageRowReboundAfterAFailedLoadKeepsItsOwnPicture() {
        val activity = reader("7002")
        assertTrue(TestSupport.waitUntil { activity.pages().adapter!!.itemCount > 0 })
        val adapter = activity.pages().adapter as ChapterImageAdapter
        // The row is first pointed at a URL whose load the test expects to fail, as the log check
        // confirms. It is then rebound to a picture on the test server, and it must end up showing
        // that picture rather than a late result of the failed load.
        adapter.updateImages(listOf("http://127.0.0.1:1/missing.png"))
        ComicScreens.rows(activity.pages(), View.NO_ID)
        assertTrue(TestSupport.waitUntil { ShadowLog.getLogs().any { it.msg.startsWith("图像加载失败: http://127.0.0.1:1/") } })
        adapter.updateImages(listOf("${TestSupport.server.baseUrl}/img/page/rebound.png"))
        ComicScreens.rows(activity.pages(), View.NO_ID)
        TestSupport.waitUntil(3000) { false } // past the failed page's retry
        assertTrue(activity.pages().getChildAt(0).findViewById<ImageView>(R.id.chapter_image_item).showsLoadedPicture())
    }

    @Test
    fun readerRecordsNothingLoggedOutAndReportsAnUnknownChapter() {
        val user = ComicScreens.login()
        // The server still knows the user, but the app's saved status is set to logged out, so
        // history(user) can still read the server afterwards.
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveLoginStatus(false)
        val activity = reader("7001", "第1话 入学")
        assertTrue(TestSupport.waitUntil { activity.pages().adapter!!.itemCount == 3 })
        TestSupport.waitUntil(500) { false } // room for a record request, were one sent
        assertEquals(emptyList<Any>(), history(user))

        // This second reader screen is not kept; only its toast for the unknown chapter is
        // checked.
        reader("99999")
        assertTrue(TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "获取章节图片失败: 章节不存在" })
    }
}
