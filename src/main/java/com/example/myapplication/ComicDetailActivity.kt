/*
 * Shows one comic's cover, name, description, chapter list, comments and favorite state, and
 * launches reading, the catalog and comment posting. onCreate first shows whatever name and cover
 * came in the intent. When comic_id is present it then starts four independent fetches, whose
 * callbacks fill their own views in whatever order the replies arrive. Fetched chapters are kept
 * unsorted in the chapters field. showChapters sorts a copy for display according to isDescending,
 * and the read button sorts its own ascending copy. isFavorite changes only through
 * updateFavorite, which both the favorite toggle and the initial lookup use, so the flag and the
 * button text stay in step.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.adapter.CommentAdapter
import com.example.myapplication.model.ComicChapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import com.squareup.picasso.Picasso

/**
 * 漫画详情：封面、名称、简介，章节列表（正序/倒序），开始阅读、目录、收藏，评论列表和发表评论
 */
class ComicDetailActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    private lateinit var coverImageView: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var favoriteButton: Button
    private lateinit var orderButton: Button
    private lateinit var commentEditText: EditText
    private lateinit var chapterAdapter: ChapterAdapter
    private lateinit var commentAdapter: CommentAdapter

    /**
     * Stays empty when the intent has no comic_id, and in that case onCreate starts none of the
     * fetches.
     */
    private var comicId = ""
    private var comicName = ""
    private var comicCover = ""
    private var chapters: List<ComicChapter> = emptyList()
    private var isDescending = false
    /**
     * Decides whether a tap on the favorite button sends a remove or an add request.
     */
    private var isFavorite = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_detail)

        supportActionBar?.hide()

        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

        // CategoryActivity 只传 comic_id，名称和封面由详情接口补上
        comicId = intent.getStringExtra("comic_id") ?: ""
        comicName = intent.getStringExtra("comic_name") ?: ""
        comicCover = intent.getStringExtra("comic_cover") ?: ""

        coverImageView = findViewById(R.id.comic_cover)
        nameTextView = findViewById(R.id.comic_name)
        infoTextView = findViewById(R.id.comic_info)
        favoriteButton = findViewById(R.id.favorite_button)
        orderButton = findViewById(R.id.order_button)
        commentEditText = findViewById(R.id.comment_edit_text)

        // The intent values are shown at once so the header is filled before the detail request
        // returns. fetchComicDetail may replace them later.
        showCover()
        nameTextView.text = comicName

        chapterAdapter = ChapterAdapter(emptyList()) { chapter -> openChapter(chapter) }
        val chaptersRecyclerView: RecyclerView = findViewById(R.id.chapters_recycler_view)
        chaptersRecyclerView.layoutManager = LinearLayoutManager(this)
        chaptersRecyclerView.adapter = chapterAdapter

        commentAdapter = CommentAdapter(mutableListOf())
        val commentsRecyclerView: RecyclerView = findViewById(R.id.comments_recycler_view)
        commentsRecyclerView.layoutManager = LinearLayoutManager(this)
        commentsRecyclerView.adapter = commentAdapter

        findViewById<Button>(R.id.read_button).setOnClickListener {
            // 开始阅读总是从第一章开始，与当前排序无关
            val firstChapter = chapters.sortedWith(ComicChapterIdComparator()).firstOrNull()
            if (firstChapter != null) {
                openChapter(firstChapter)
            } else {
                ToastManager.showToast(this, "暂无章节", Toast.LENGTH_SHORT)
            }
        }
        findViewById<Button>(R.id.catalog_button).setOnClickListener {
            // Passes the latest comicName and comicCover, which fetchComicDetail may have replaced
            // since onCreate.
            val intent = Intent(this, ComicCatalogActivity::class.java).apply {
                putExtra(ComicCatalogActivity.EXTRA_COMIC_ID, comicId)
                putExtra(ComicCatalogActivity.EXTRA_COMIC_NAME, comicName)
                putExtra(ComicCatalogActivity.EXTRA_COMIC_COVER, comicCover)
            }
            startActivity(intent)
        }
        orderButton.setOnClickListener {
            // Each tap flips the order and re-sorts from the unsorted chapters field, so repeated
            // taps just alternate between the two orders.
            isDescending = !isDescending
            showChapters()
        }
        favoriteButton.setOnClickListener { toggleFavorite() }
        findViewById<Button>(R.id.send_comment_button).setOnClickListener { addComment() }

        if (comicId.isNotEmpty()) {
            fetchComicDetail()
            fetchChapterList()
            fetchComments()
            fetchFavoriteState()
        }
    }

    /**
     * Picasso shows the launcher icon while loading and on failure. An empty cover string skips
     * Picasso, which rejects an empty path, and sets the icon directly.
     */
    private fun showCover() {
        if (comicCover.isNotEmpty()) {
            Picasso.get()
                .load(comicCover)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(coverImageView)
        } else {
            coverImageView.setImageResource(R.mipmap.ic_launcher)
        }
    }

    private fun fetchComicDetail() {
        comicApiService.getComicDetail(comicId,
            onSuccess = { response ->
                runOnUiThread {
                    val comicDetail = response.comicDetail
                    // Empty server values never blank out what is already shown: with an empty
                    // detail name, the name from the intent stays.
                    if (comicDetail.name.isNotEmpty()) {
                        comicName = comicDetail.name
                        nameTextView.text = comicName
                    }
                    // The cover falls back from comicDetail.pic to comicData.pic. If the detail
                    // pic is empty and the data pic is set, the data pic is used; if both are
                    // empty, the current cover stays. A URL equal to the one already shown is not
                    // reloaded.
                    val cover = if (comicDetail.pic.isNotEmpty()) comicDetail.pic else response.comicData.pic
                    if (cover.isNotEmpty() && cover != comicCover) {
                        comicCover = cover
                        showCover()
                    }
                    infoTextView.text = comicDetail.text
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("ComicDetailActivity", "获取漫画详情失败: ${error.message}", error)
                    ToastManager.showToast(this, "获取漫画详情失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun fetchChapterList() {
        comicApiService.getChapterList(comicId,
            onSuccess = { response ->
                runOnUiThread {
                    chapters = response.chapters
                    showChapters()
                }
            },
            onError = { error ->
                runOnUiThread {
                    // Failure only logs. chapters stays empty, so the read button then reports
                    // that there are no chapters.
                    Log.e("ComicDetailActivity", "获取章节列表失败: ${error.message}", error)
                }
            }
        )
    }

    private fun showChapters() {
        // Both sorts work on copies of chapters, so toggling never compounds, and the button label
        // names the order now in effect.
        val comparator = if (isDescending) ComicChapterIdDescendingComparator() else ComicChapterIdComparator()
        chapterAdapter.updateData(chapters.sortedWith(comparator))
        orderButton.setText(if (isDescending) R.string.order_descending else R.string.order_ascending)
    }

    private fun openChapter(chapter: ComicChapter) {
        val intent = Intent(this, ChapterReadActivity::class.java)
        intent.putExtra("chapter_id", chapter.id)
        intent.putExtra("chapter_name", chapter.name)
        // comic_id is passed on so that ChapterReadActivity can save the read record against this
        // comic.
        intent.putExtra("comic_id", comicId)
        startActivity(intent)
    }

    private fun toggleFavorite() {
        // Login is checked before the credentials are read, so a logged-out user gets a toast and
        // no request is sent.
        if (!sharedPreferencesManager.isLoggedIn()) {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            return
        }
        val userId = sharedPreferencesManager.getUserId() ?: ""
        val token = sharedPreferencesManager.getToken() ?: ""
        // One error handler serves both add and remove. isFavorite is left unchanged on failure,
        // so the button keeps its old state.
        val onError: (Exception) -> Unit = { error ->
            runOnUiThread {
                Log.e("ComicDetailActivity", "收藏操作失败: ${error.message}", error)
                ToastManager.showToast(this, "操作失败: ${error.message}", Toast.LENGTH_SHORT)
            }
        }
        if (isFavorite) {
            comicApiService.removeFavorite(userId, token, comicId,
                onSuccess = { runOnUiThread { updateFavorite(false, "已取消收藏") } },
                onError = onError
            )
        } else {
            comicApiService.addFavorite(userId, token, comicId,
                onSuccess = { runOnUiThread { updateFavorite(true, "收藏成功") } },
                onError = onError
            )
        }
    }

    /**
     * A null message updates the flag and the button silently; fetchFavoriteState relies on this.
     */
    private fun updateFavorite(favorite: Boolean, message: String?) {
        isFavorite = favorite
        favoriteButton.setText(if (favorite) R.string.remove_favorite else R.string.add_favorite)
        message?.let { ToastManager.showToast(this, it, Toast.LENGTH_SHORT) }
    }

    /** 已登录时读取用户收藏，本漫画已收藏则按钮显示已收藏（不提示） */
    private fun fetchFavoriteState() {
        if (!sharedPreferencesManager.isLoggedIn()) return
        // Matches on id against the whole favorites list. If the comic is absent nothing changes,
        // since isFavorite already starts false; the error path only logs and so needs no UI
        // thread.
        comicApiService.getUserFavorites(sharedPreferencesManager.getUserId() ?: "", sharedPreferencesManager.getToken() ?: "",
            onSuccess = { favorites -> runOnUiThread { if (favorites.any { it.id == comicId }) updateFavorite(true, null) } },
            onError = { error -> Log.e("ComicDetailActivity", "获取收藏状态失败: ${error.message}", error) }
        )
    }

    private fun fetchComments() {
        comicApiService.getComments(comicId,
            onSuccess = { response ->
                runOnUiThread {
                    // Replaces the adapter's comments with the fetched list. It is called again
                    // after a successful post so the new comment appears.
                    commentAdapter.updateData(response.list.comments)
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("ComicDetailActivity", "获取评论失败: ${error.message}", error)
                }
            }
        )
    }

    private fun addComment() {
        if (!sharedPreferencesManager.isLoggedIn()) {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            return
        }
        // The trimmed text is both checked and sent, so input made only of whitespace counts as
        // empty.
        val text = commentEditText.text.toString().trim()
        if (text.isEmpty()) {
            ToastManager.showToast(this, "评论内容不能为空", Toast.LENGTH_SHORT)
            return
        }
        comicApiService.addComment(comicId,
            sharedPreferencesManager.getUserId() ?: "",
            sharedPreferencesManager.getToken() ?: "",
            text,
            onSuccess = {
                runOnUiThread {
                    // The input is cleared only after success, so a failed post keeps the text for
                    // another try. The list is then refetched rather than updated locally.
                    commentEditText.setText("")
                    ToastManager.showToast(this, "评论成功", Toast.LENGTH_SHORT)
                    fetchComments()
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("ComicDetailActivity", "发表评论失败: ${error.message}", error)
                    ToastManager.showToast(this, "评论失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }
}
