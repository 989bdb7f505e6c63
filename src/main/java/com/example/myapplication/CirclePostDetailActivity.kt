/*
 * Shows a single circle post and a paged list of its comments, with a bottom navigation bar to the
 * app's other main screens. The post arrives as a Parcelable extra in onCreate and fills the
 * header views. Comments are then fetched from ComicApiService using that post's id. The reply or
 * error is handled on the UI thread, where the shared comment list is updated and exactly one of
 * four views is shown: list, spinner, error or empty. An isLoading flag is set before each request
 * and cleared on every outcome, so at most one request runs at a time.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CommentAdapter
import com.example.myapplication.model.CirclePost
import com.example.myapplication.model.Comment
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.network.ComicApiService
import java.text.SimpleDateFormat

class CirclePostDetailActivity : AppCompatActivity() {

    // UI组件
    private lateinit var postContent: TextView
    private lateinit var postUsername: TextView
    private lateinit var postTime: TextView
    private lateinit var postLikes: TextView
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyCommentsText: TextView

    // 底部导航组件
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout

    // 数据和状态
    private lateinit var comicApiService: ComicApiService
    private lateinit var commentsAdapter: CommentAdapter
    /**
     * Stays null when the launching intent carries no post, and a null post makes every load
     * attempt end in the error state.
     */
    private var currentPost: CirclePost? = null
    /**
     * The same list instance is handed to CommentAdapter, so it must be changed in place with
     * clear and addAll, never reassigned, or the adapter would keep showing the old list.
     */
    private var commentsList: MutableList<Comment> = mutableListOf()
    private var currentPage = 1
    /**
     * A page that returns fewer items than this is treated as the last one.
     */
    private val pageSize = 20
    /**
     * Cleared on success, on failure and on a missing post id, so a tap on the error layout can
     * always start a new load.
     */
    private var isLoading = false
    private var isLastPage = false

    companion object {
        /**
         * Intent extra keys. The post itself is read from EXTRA_POST, while EXTRA_POST_ID is only
         * read for the startup log.
         */
        const val EXTRA_POST = "extra_post"
        const val EXTRA_POST_ID = "extra_post_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏标题栏
        supportActionBar?.hide()

        setContentView(R.layout.activity_circle_post_detail)

        // 初始化ComicApiService
        comicApiService = ComicApiService()

        // 获取传递的动态数据
        val post = intent.getParcelableExtra<CirclePost>(EXTRA_POST)
        // Used only in the log line below, because comment loading takes its id from the parcelled
        // post instead.
        val postId = intent.getStringExtra(EXTRA_POST_ID)

        if (post != null) {
            currentPost = post
        }

        // initUI must run first because loadComments writes to the lateinit views and the adapter
        // that it assigns.
        initUI()
        loadComments()

        Log.d("CirclePostDetailActivity", "动态详情页面已启动，postId: $postId")
    }

    private fun initUI() {
        // 初始化UI组件
        val backButton: ImageView = findViewById(R.id.back_button)
        postContent = findViewById(R.id.post_content)
        postUsername = findViewById(R.id.post_username)
        postTime = findViewById(R.id.post_time)
        postLikes = findViewById(R.id.post_likes)
        commentsRecyclerView = findViewById(R.id.comments_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        emptyCommentsText = findViewById(R.id.empty_comments_text)

        // 设置返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 初始化底部导航
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        // 显示动态内容
        currentPost?.let { post ->
            postUsername.text = post.username
            postTime.text = formatTime(post.createTime)
            postContent.text = post.content
            postLikes.text = "${post.likes}"
        }

        // 初始化评论列表
        commentsAdapter = CommentAdapter(commentsList)
        commentsRecyclerView.layoutManager = LinearLayoutManager(this)
        commentsRecyclerView.adapter = commentsAdapter

        // 设置初始状态 - 只显示评论列表
        commentsRecyclerView.visibility = View.VISIBLE
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE

        // 设置错误布局点击重试
        errorLayout.setOnClickListener {
            loadComments()
        }

        // 设置当前选中的底部导航项（圈子）
        setNavItemSelected(navItemCircle)

        // 设置底部导航点击事件
        setupBottomNavigation()
    }

    private fun setupBottomNavigation() {
        // Each item shrinks to 95% for 100 ms and grows back over another 100 ms, and only then
        // starts its target screen without a transition and finishes this one. A tap therefore
        // navigates about 200 ms later, and the Circle item also leaves this page.
        navItemHome.setOnClickListener {
            navItemHome.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemHome.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).withEndAction {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }
            }
        }

        navItemBookshelf.setOnClickListener {
            navItemBookshelf.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemBookshelf.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).withEndAction {
                    val intent = Intent(this, BookshelfActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }
            }
        }

        navItemCircle.setOnClickListener {
            navItemCircle.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemCircle.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).withEndAction {
                    val intent = Intent(this, CircleActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }
            }
        }

        navItemMy.setOnClickListener {
            navItemMy.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemMy.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).withEndAction {
                    val intent = Intent(this, MyActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }
    private fun loadComments(page: Int = 1) {
        // A second call while a request is in flight is dropped, so its page is never requested.
        if (isLoading) return

        isLoading = true

        // 显示加载状态
        commentsRecyclerView.visibility = View.GONE
        loadingProgress.visibility = View.VISIBLE // 只显示进度条
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE

        // If there is no post id, isLoading is reset and the error message is shown instead of
        // calling the service.
        val postId = currentPost?.id ?: run {
            runOnUiThread {
                isLoading = false
                showErrorState("无效的动态ID")
            }
            return
        }

        // isForDetail = true (动态评论)
        comicApiService.getAppComments(
            page,
            pageSize,
            true,
            postId,
            { response ->
                handleCommentsResponse(response, page)
            },
            { exception ->
                handleCommentsError(exception)
            }
        )
    }

    /**
     * Merges one page into the list. Page 1 replaces the contents; any other page is appended.
     */
    private fun handleCommentsResponse(response: CommentsResponse, page: Int) {
        runOnUiThread {
            isLoading = false

            val newComments = response.list.comments

            // 如果是第一页，清空现有数据
            if (page == 1) {
                commentsList.clear()
                // Jumps back to the top so a refreshed first page is not shown from an old scroll
                // offset.
                commentsRecyclerView.scrollToPosition(0)
            }

            // 添加新评论
            commentsList.addAll(newComments)
            // Redraws the whole list, since both clearing and appending change positions.
            commentsAdapter.notifyDataSetChanged()

            // 更新分页状态
            currentPage = page
            // With pageSize 20, a reply of 20 comments leaves more pages possible, while a reply
            // of 7 marks the end.
            isLastPage = newComments.size < pageSize

            // 显示相应的视图状态
            if (commentsList.isEmpty()) {
                showEmptyState() // 显示空状态
            } else {
                showCommentsList() // 显示评论列表
            }

            Log.d("CirclePostDetailActivity", "获取到 ${newComments.size} 条评论，总评论数: ${commentsList.size}")
        }
    }

    private fun handleCommentsError(exception: Exception) {
        runOnUiThread {
            isLoading = false
            // Falls back to a generic message when the exception carries none.
            showErrorState(exception.message ?: "加载评论失败")
            Log.e("CirclePostDetailActivity", "获取评论失败: ${exception.message}", exception)
        }
    }

    /**
     * This and the next two methods each show one view and hide the other three, so exactly one
     * state is visible at a time.
     */
    private fun showErrorState(errorMessage: String) {
        // 显示错误状态
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage

        // 隐藏其他视图
        commentsRecyclerView.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    private fun showEmptyState() {
        // 显示空状态提示
        emptyCommentsText.visibility = View.VISIBLE

        // 隐藏其他视图
        commentsRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    private fun showCommentsList() {
        // 显示评论列表
        commentsRecyclerView.visibility = View.VISIBLE

        // 隐藏其他视图
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a relative label, using the largest whole unit
     * above zero. For example, a post 90 minutes old gives 90 minutes, 1 hour and 0 days, so it
     * shows "1小时前".
     */
    private fun formatTime(timeString: String): String {
        return try {
            val currentTime = System.currentTimeMillis()
            val postTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(timeString).time
            // A timestamp in the future gives a negative difference, so every unit is zero or less
            // and the label is "刚刚".
            val diff = currentTime - postTime

            val minutes = diff / (1000 * 60)
            val hours = diff / (1000 * 60 * 60)
            val days = diff / (1000 * 60 * 60 * 24)

            when {
                days > 0 -> "${days}天前"
                hours > 0 -> "${hours}小时前"
                minutes > 0 -> "${minutes}分钟前"
                else -> "刚刚"
            }
        } catch (e: Exception) {
            // Text that cannot be parsed is shown unchanged rather than hiding the time.
            timeString
        }
    }

    // 设置底部导航选中状态
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // All four items are cleared before one is set, so a single item stays marked as selected.
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        selectedItem.isSelected = true
    }
}
