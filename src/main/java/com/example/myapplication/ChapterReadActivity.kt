/*
 * Shows the images of one chapter in a vertical list and, for logged-in users, records that the
 * chapter was read. onCreate reads chapter_id, chapter_name and comic_id from the intent, turning
 * missing extras into empty strings. It starts both the image fetch and the read-record call only
 * when chapter_id is non-empty. The progress bar is hidden once the fetch finishes either way, or
 * at once when there is no chapter to load.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterImageAdapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

/**
 * 章节阅读：按顺序显示章节图片；已登录用户记录阅读历史
 */
class ChapterReadActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var loadingProgress: ProgressBar
    private lateinit var imageAdapter: ChapterImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_read)

        supportActionBar?.hide()

        comicApiService = ComicApiService()

        val chapterId = intent.getStringExtra("chapter_id") ?: ""
        val chapterName = intent.getStringExtra("chapter_name") ?: ""
        val comicId = intent.getStringExtra("comic_id") ?: ""

        findViewById<TextView>(R.id.chapter_title).text = chapterName
        loadingProgress = findViewById(R.id.loading_progress)

        // Starts empty. fetchChapterImages later hands the fetched images to updateImages instead
        // of creating a new adapter.
        imageAdapter = ChapterImageAdapter(emptyList())
        val imagesRecyclerView: RecyclerView = findViewById(R.id.chapter_images_recycler_view)
        imagesRecyclerView.layoutManager = LinearLayoutManager(this)
        imagesRecyclerView.adapter = imageAdapter

        // An empty chapter_id skips both network calls, so no request is sent without a chapter.
        if (chapterId.isNotEmpty()) {
            fetchChapterImages(chapterId)
            // The record request is sent alongside the image fetch rather than after it, so a read
            // is recorded even if loading the images fails.
            saveReadRecord(comicId, chapterId)
        } else {
            loadingProgress.visibility = View.GONE
        }
    }

    private fun fetchChapterImages(chapterId: String) {
        comicApiService.getChapterImages(chapterId,
            onSuccess = { response ->
                runOnUiThread {
                    loadingProgress.visibility = View.GONE
                    imageAdapter.updateImages(response.images)
                    // An empty image list still counts as success: it is passed to the adapter and
                    // a toast explains it. The error path, by contrast, leaves the adapter
                    // untouched.
                    if (response.images.isEmpty()) {
                        ToastManager.showToast(this, "没有找到章节图片", Toast.LENGTH_SHORT)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    loadingProgress.visibility = View.GONE
                    Log.e("ChapterReadActivity", "获取章节图片失败: ${error.message}", error)
                    ToastManager.showToast(this, "获取章节图片失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun saveReadRecord(comicId: String, chapterId: String) {
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        // 未登录不记录阅读历史
        if (!sharedPreferencesManager.isLoggedIn()) {
            return
        }
        // These callbacks only write to the log, so unlike the image fetch they are not posted
        // with runOnUiThread.
        comicApiService.addReadRecord(
            userId = sharedPreferencesManager.getUserId() ?: "",
            userToken = sharedPreferencesManager.getToken() ?: "",
            comicId = comicId,
            chapterId = chapterId,
            onSuccess = {
                Log.d("ChapterReadActivity", "阅读记录已保存: $comicId / $chapterId")
            },
            onError = { error ->
                Log.e("ChapterReadActivity", "保存阅读记录失败: ${error.message}", error)
            }
        )
    }
}
