/*
 * Shows the chapter list of one comic. onCreate reads the comic id, name and cover from the
 * launching Intent, binds an empty ChapterAdapter, and asks ComicApiService for chapters only when
 * the id is non-empty. The success and error callbacks switch to the UI thread. On success they
 * install a new adapter over the fetched chapters and show the count; otherwise they hide the list
 * and show a message in the error view. Tapping a chapter starts ChapterReadActivity with the
 * chapter id, chapter name and comic id. initUI must run before any view field is used, since
 * every view field is lateinit.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.model.ComicChapter
import com.example.myapplication.network.ComicApiService

class ComicCatalogActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var chaptersRecyclerView: RecyclerView
    private lateinit var chaptersTitleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var chaptersAdapter: ChapterAdapter

    private lateinit var comicId: String
    private lateinit var comicName: String
    private lateinit var comicCover: String
    /**
     * Holds the last non-empty chapter list received; stays null until a fetch succeeds with at
     * least one chapter.
     */
    private var chaptersList: List<ComicChapter>? = null

    /**
     * Keys the caller is expected to put in the launching Intent; a missing extra becomes an empty
     * string in onCreate.
     */
    companion object {
        const val EXTRA_COMIC_ID = "comic_id"
        const val EXTRA_COMIC_NAME = "comic_name"
        const val EXTRA_COMIC_COVER = "comic_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_catalog)

        supportActionBar?.hide()

        comicApiService = ComicApiService()

        // Runs before the Intent is read because the title assignment below needs titleTextView
        // already bound.
        initUI()

        // Retrieve data from Intent
        comicId = intent.getStringExtra(EXTRA_COMIC_ID) ?: ""
        comicName = intent.getStringExtra(EXTRA_COMIC_NAME) ?: ""
        comicCover = intent.getStringExtra(EXTRA_COMIC_COVER) ?: ""

        titleTextView.text = comicName

        chaptersRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Starts with an empty list so the RecyclerView has an adapter before the network result
        // arrives; the click handler writes literal extra keys rather than the companion
        // constants.
        chaptersAdapter = ChapterAdapter(emptyList()) { chapter ->
            val intent = Intent(this, ChapterReadActivity::class.java)
            intent.putExtra("chapter_id", chapter.id)
            intent.putExtra("chapter_name", chapter.name)
            intent.putExtra("comic_id", comicId)
            startActivity(intent)
        }

        chaptersRecyclerView.adapter = chaptersAdapter

        // An empty id, including a missing extra, skips the request entirely and leaves the list
        // empty.
        if (comicId.isNotEmpty()) {
            fetchChapterList(comicId)
        }
    }

    private fun initUI() {
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.page_title)
        chaptersRecyclerView = findViewById(R.id.chapters_recycler_view)
        chaptersTitleTextView = findViewById(R.id.chapters_title)
        progressBar = findViewById(R.id.loading_progress)
        errorTextView = findViewById(R.id.error_text)

        backButton.setOnClickListener {
            finish()
        }
    }

    private fun fetchChapterList(comicId: String) {
        comicApiService.getChapterList(comicId,
            onSuccess = { chapterResponse ->
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    
                    // 尝试两种方式读取章节列表
                    // 1. 直接从根级别的chapters字段读取
                    val chapters = if (chapterResponse.chapters.isNotEmpty()) {
                        chapterResponse.chapters
                    } else {
                        // 2. 从data下的chapters字段读取（备用方案）
                        chapterResponse.data?.chapters ?: emptyList()
                    }
                    
                    if (chapters.isNotEmpty()) {
                        chaptersList = chapters
                        // 更新adapter
                        chaptersAdapter = ChapterAdapter(chapters) { chapter ->
                            val intent = Intent(this, ChapterReadActivity::class.java)
                            intent.putExtra("chapter_id", chapter.id)
                            intent.putExtra("chapter_name", chapter.name)
                            intent.putExtra("comic_id", comicId)
                            startActivity(intent)
                        }
                        chaptersRecyclerView.adapter = chaptersAdapter
                        // 更新chapters titile
                        chaptersTitleTextView.text = "共 ${chapters.size} 章"
                        chaptersRecyclerView.visibility = View.VISIBLE
                        errorTextView.visibility = View.GONE
                    } else {
                        chaptersRecyclerView.visibility = View.GONE
                        errorTextView.visibility = View.VISIBLE
                        errorTextView.text = "没有找到章节数据"
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    chaptersRecyclerView.visibility = View.GONE
                    errorTextView.visibility = View.VISIBLE
                    // The exception message is interpolated into the text, so a null message
                    // appears as the literal text null.
                    errorTextView.text = "获取章节列表失败: ${error.message}"
                }
            }
        )
    }
}
