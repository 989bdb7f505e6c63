/*
 * Shows a paged feed of circle posts, with bottom navigation to the app's other top-level screens.
 * loadPosts asks ComicApiService for a page of comments; handlePostsResponse turns each comment
 * into a CirclePost, appends it to postsList and refreshes the adapter. For posts that point at a
 * comic, fetchComicDetail runs a second request that later replaces that post in place with its
 * title and image. Network callbacks switch to the UI thread before touching postsList, the flags
 * or the views. The isLoading flag stops overlapping page requests.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CirclePostAdapter
import com.example.myapplication.model.CirclePost
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.network.ComicApiService

class CircleActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService

    private lateinit var postsRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyPostsText: TextView

    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var btnPublish: Button

    /**
     * Backing list shared with CirclePostAdapter: it is mutated in place and the adapter is
     * notified, so it must not be reassigned.
     */
    private var postsList = mutableListOf<CirclePost>()

    private lateinit var postsAdapter: CirclePostAdapter

    /**
     * Page numbers start at 1; currentPage records the last page that loaded successfully.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set while a page request is in flight and cleared by both the success and the error handler,
     * so a failed load can be retried.
     */
    private var isLoading = false
    /**
     * True once a page comes back shorter than pageSize.
     */
    private var isLastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_circle)

        comicApiService = ComicApiService()

        initUI()
        loadPosts()

        Log.d("CircleActivity", "圈子页面已启动")
    }

    private fun initUI() {
        postsRecyclerView = findViewById(R.id.comments_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        emptyPostsText = findViewById(R.id.empty_comments_text)
        btnPublish = findViewById(R.id.btn_publish)

        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        postsAdapter = CirclePostAdapter(postsList)
        postsRecyclerView.layoutManager = LinearLayoutManager(this)
        postsRecyclerView.adapter = postsAdapter

        // 确保默认显示帖子列表
        postsRecyclerView.visibility = View.VISIBLE
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        emptyPostsText.visibility = View.GONE

        // Tapping the error area retries from page 1, which replaces the list rather than
        // appending to it.
        errorLayout.setOnClickListener { loadPosts() }

        setNavItemSelected(navItemCircle)

        // Publishing opens a new screen on top without finishing this one, so Back returns here.
        btnPublish.setOnClickListener {
            val intent = Intent(this, PublishPostActivity::class.java)
            startActivity(intent)
        }

        setupBottomNavigation()
    }

    private fun setupBottomNavigation() {
        // Each tab starts its target screen without a transition and finishes this one, so the
        // tabs replace each other rather than stacking up on the back stack.
        navItemHome.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }

        navItemBookshelf.setOnClickListener {
            val intent = Intent(this, BookshelfActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }

        // Already on this screen
        navItemCircle.setOnClickListener {
        }

        navItemMy.setOnClickListener {
            val intent = Intent(this, MyActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Returns at once while a request is pending, so repeated taps or calls cannot start parallel
     * loads that would append the same page twice.
     */
    private fun loadPosts(page: Int = 1) {
        if (isLoading) return

        isLoading = true

        comicApiService.getAppComments(
            page = page,
            size = pageSize,
            onSuccess = { commentsResponse -> handlePostsResponse(commentsResponse, page) },
            onError = { error -> handlePostsError(error) }
        )
    }

    private fun handlePostsResponse(commentsResponse: CommentsResponse, page: Int) {
        runOnUiThread {
            isLoading = false

            // Builds one CirclePost per comment, copying fields one to one; comic title and image
            // stay unset until fetchComicDetail fills them.
            val newPosts = commentsResponse.list.comments.map { comment ->
                val post = CirclePost(
                    id = comment.id,
                    userId = comment.user_id,
                    username = comment.username,
                    avatar = comment.avatar,
                    content = comment.content,
                    createTime = comment.create_time,
                    likes = comment.likes,
                    replies = comment.replies,
                    type = comment.type,
                    resourceId = comment.resourceId,
                    topicId = comment.topic_id,
                    topicUsername = comment.topic_username
                )

                // Only an id that is not null, empty or "0" counts as a real comic link; any other
                // post shows no comic.
                if (!comment.resourceId.isNullOrEmpty() && comment.resourceId != "0") {
                    fetchComicDetail(post, comment.resourceId)
                }

                post
            }

            // Page 1 is a refresh: old posts are dropped and the view scrolls to the top. Any
            // other page is appended.
            if (page == 1) {
                postsList.clear()
                postsRecyclerView.scrollToPosition(0)
            }

            postsList.addAll(newPosts)
            postsAdapter.notifyDataSetChanged()

            currentPage = page
            // With pageSize 20, a page of 13 posts marks the end, and so does a page of exactly 0.
            // A full page of 20 leaves more pages possible.
            isLastPage = newPosts.size < pageSize

            // The empty view appears only when the whole list is empty, not when just this page is
            // empty.
            if (postsList.isEmpty()) {
                showEmptyState()
            } else {
                showPostsList()
            }

            Log.d("CircleActivity", "获取到 ${newPosts.size} 条动态，总动态数: ${postsList.size}")
        }
    }

    private fun fetchComicDetail(post: CirclePost, comicId: String) {
        comicApiService.getComicDetail(
            comicId = comicId,
            onSuccess = { comicDetailResponse ->
                runOnUiThread {
                    // Finds the post by equality when the reply arrives, because positions can
                    // shift. If a refresh has removed the post, the index is -1 and the reply is
                    // dropped.
                    val index = postsList.indexOf(post)
                    if (index != -1) {
                        val comicDetail = comicDetailResponse.comicDetail
                        // Falls back to comicData.pic when comicDetail has no picture.
                        val comicImage = if (comicDetail.pic.isNotEmpty()) {
                            comicDetail.pic
                        } else {
                            comicDetailResponse.comicData.pic
                        }
                        val comicTitle = comicDetail.name

                        // The post is replaced with a copy rather than changed, and only its row
                        // is redrawn.
                        val updatedPost = postsList[index].copy(
                            comicTitle = comicTitle,
                            comicImage = comicImage
                        )

                        postsList[index] = updatedPost
                        postsAdapter.notifyItemChanged(index)
                    }
                }
            },
            onError = { error ->
                Log.e("CircleActivity", "获取漫画详情失败: ${error.message}", error)
            }
        )
    }

    private fun handlePostsError(exception: Exception) {
        runOnUiThread {
            isLoading = false
            // Uses a fixed message when the exception has none. Posts already loaded are hidden
            // while the error is shown.
            showErrorState(exception.message ?: "加载动态失败")
            Log.e("CircleActivity", "获取动态失败: ${exception.message}", exception)
        }
    }

    private fun showErrorState(errorMessage: String) {
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage
        postsRecyclerView.visibility = View.GONE
        emptyPostsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    private fun showEmptyState() {
        emptyPostsText.visibility = View.VISIBLE
        postsRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    private fun showPostsList() {
        postsRecyclerView.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        emptyPostsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * Clears all four tabs before marking one, so exactly one tab appears selected.
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        selectedItem.isSelected = true
    }
}
