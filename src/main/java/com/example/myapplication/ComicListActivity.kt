/*
 * Shows a three-column grid of comics fetched from ComicApiService, with a horizontal strip of tag
 * buttons above it that is built from a second request. A tag is selected by tapping it or by a
 * horizontal swipe caught in dispatchTouchEvent. Either way, handleTagClick restyles the strip,
 * moves and fades the indicator, updates listType and tagId, and calls fetchComicData again.
 * listType and tagId decide which request is sent, and they let late callbacks see that they no
 * longer match. The strip's child order ties views to data: child 0 is the "精选" entry with an
 * empty id, and child i is tagList[i - 1]. Every network callback hops to the main thread with
 * runOnUiThread before touching views.
 */
package com.example.myapplication

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicTag
import com.example.myapplication.network.ComicApiService

/**
 * One screen for three list kinds; the kind comes from the intent and then changes as tags are
 * selected.
 */
class ComicListActivity : AppCompatActivity() {

    private lateinit var comicRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var comicApiService: ComicApiService
    /**
     * Holds one of the TYPE_ constants and picks the request in fetchComicData.
     */
    private var listType: String = "recent"
    /**
     * Empty means the "精选" entry. A non-empty value marks the matching button as selected when the
     * strip is built.
     */
    private var tagId: String = ""
    private var tagName: String = ""

    private lateinit var tagsScrollView: HorizontalScrollView
    private lateinit var tagsContainer: LinearLayout
    private lateinit var tagsIndicator: View
    private var indicatorAnimator: ObjectAnimator? = null
    /**
     * Holds the fetched tags without the "精选" entry, so strip child i maps to tagList[i - 1].
     */
    private val tagList = mutableListOf<ComicTag>() // 保存标签列表
    /**
     * Counts the "精选" entry at position 0. It is set while buttons are built, on every tag click,
     * and by swipes.
     */
    private var currentTagIndex = 0 // 当前选中的标签索引

    /**
     * Touch coordinates recorded at ACTION_DOWN and ACTION_UP, used only to classify a finished
     * gesture.
     */
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    /**
     * Both thresholds are compared directly with pixel deltas, so the physical distance they stand
     * for depends on screen density.
     */
    private val SWIPE_THRESHOLD = 50 // 水平滑动阈值
    private val VERTICAL_SCROLL_THRESHOLD = 100 // 垂直滚动阈值，超过这个值就不处理水平滑动

    /**
     * Intent extra keys and list kinds that callers use to start this screen.
     */
    companion object {
        const val EXTRA_LIST_TYPE = "list_type"
        const val EXTRA_TAG_ID = "tag_id"
        const val EXTRA_TAG_NAME = "tag_name"

        const val TYPE_RECENT = "recent"
        const val TYPE_HOTTEST = "hottest"
        const val TYPE_BY_TAG = "by_tag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_list)

        // 隐藏ActionBar
        supportActionBar?.hide()

        // A missing type falls back to the recent list. A missing tag id becomes empty, which
        // selects "精选" once the strip is built.
        listType = intent.getStringExtra(EXTRA_LIST_TYPE) ?: TYPE_RECENT
        tagId = intent.getStringExtra(EXTRA_TAG_ID) ?: ""
        tagName = intent.getStringExtra(EXTRA_TAG_NAME) ?: ""

        comicRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        tagsScrollView = findViewById(R.id.tags_scroll_view)
        tagsContainer = findViewById(R.id.tags_container)
        tagsIndicator = findViewById(R.id.tags_indicator)

        comicApiService = ComicApiService()

        // 3列网格布局
        val gridLayoutManager = GridLayoutManager(this, 3)
        comicRecyclerView.layoutManager = gridLayoutManager

        // Every item gets 8 px on every side, so neighbouring items sit 16 px apart and the outer
        // edges have 8 px.
        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // 网格项之间的间距
                val spacing = 8
                outRect.set(spacing, spacing, spacing, spacing)
            }
        }
        comicRecyclerView.addItemDecoration(itemDecoration)

        // The two requests run independently, so the grid and the strip fill in whichever order
        // their responses arrive.
        fetchComicData()
        loadComicTags()
    }

    /**
     * Shows the spinner, then asks for page 1 with 30 items of the current list kind. Each success
     * callback keeps only the first response's comicList and shows an error message specific to
     * that kind when the list is empty.
     */
    private fun fetchComicData() {
        showLoadingState()
        // A response that comes after the user has switched tags is dropped.
        val requested = listType to tagId

        when (listType) {
            TYPE_HOTTEST -> comicApiService.getHotComics(
                page = 1,
                size = 30,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        // Example: a recent-list request is sent, then the user taps tag "x",
                        // making the state (by_tag, x). When the recent response arrives, (recent,
                        // "") no longer matches, so it is ignored. Re-requesting the same pair
                        // lets both responses through.
                        if ((listType to tagId) != requested) return@runOnUiThread
                        try {
                            // A null or empty response list gives an empty comic list and
                            // therefore the error state.
                            val firstResponse = comicResponseList.firstOrNull()
                            val comicList = firstResponse?.comicList ?: emptyList()
                            if (comicList.isNotEmpty()) {
                                showComicList(comicList)
                            } else {
                                showErrorState("没有找到最热漫画数据")
                            }
                        } catch (e: Exception) {
                            showErrorState("数据解析错误")
                            Log.e("ComicListActivity", "数据解析错误: ${e.message}", e)
                        }
                    }
                },
                onError = { exception ->
                    runOnUiThread {
                        if ((listType to tagId) != requested) return@runOnUiThread
                        showErrorState("网络请求失败")
                        Log.e("ComicListActivity", "网络请求失败: ${exception.message}", exception)
                    }
                }
            )

            TYPE_RECENT -> comicApiService.getRecentComics(
                page = 1,
                size = 30,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        if ((listType to tagId) != requested) return@runOnUiThread
                        try {
                            val firstResponse = comicResponseList.firstOrNull()
                            val comicList = firstResponse?.comicList ?: emptyList()
                            if (comicList.isNotEmpty()) {
                                showComicList(comicList)
                            } else {
                                showErrorState("没有找到最新漫画数据")
                            }
                        } catch (e: Exception) {
                            showErrorState("数据解析错误")
                            Log.e("ComicListActivity", "数据解析错误: ${e.message}", e)
                        }
                    }
                },
                onError = { exception ->
                    runOnUiThread {
                        if ((listType to tagId) != requested) return@runOnUiThread
                        showErrorState("网络请求失败")
                        Log.e("ComicListActivity", "网络请求失败: ${exception.message}", exception)
                    }
                }
            )

            // Uses the tagId current at send time; the same value is captured in requested for the
            // stale check.
            TYPE_BY_TAG -> comicApiService.getComicsByTag(
                tagId = tagId,
                page = 1,
                size = 30,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        if ((listType to tagId) != requested) return@runOnUiThread
                        try {
                            val firstResponse = comicResponseList.firstOrNull()
                            val comicList = firstResponse?.comicList ?: emptyList()
                            if (comicList.isNotEmpty()) {
                                showComicList(comicList)
                            } else {
                                showErrorState("没有找到该标签的漫画数据")
                            }
                        } catch (e: Exception) {
                            showErrorState("数据解析错误")
                            Log.e("ComicListActivity", "数据解析错误: ${e.message}", e)
                        }
                    }
                },
                onError = { exception ->
                    runOnUiThread {
                        if ((listType to tagId) != requested) return@runOnUiThread
                        showErrorState("网络请求失败")
                        Log.e("ComicListActivity", "网络请求失败: ${exception.message}", exception)
                    }
                }
            )
        }
    }

    /**
     * Builds a fresh adapter for each successful load instead of updating the old one, so the
     * grid's whole contents are replaced.
     */
    private fun showComicList(comicList: List<Comic>) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        comicRecyclerView.visibility = View.VISIBLE

        val adapter = ComicAdapter(comicList.toMutableList()) { comic ->
            // 点击事件：跳转到漫画详情页
            val intent = Intent(this, ComicDetailActivity::class.java).apply {
                // The details are passed under literal string keys rather than companion
                // constants.
                putExtra("comic_id", comic.id)
                putExtra("comic_name", comic.name)
                putExtra("comic_cover", comic.coverImage)
            }
            startActivity(intent)
        }

        comicRecyclerView.adapter = adapter
    }

    /**
     * Exactly one of spinner, error panel and grid is visible after each of these three methods.
     */
    private fun showLoadingState() {
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        comicRecyclerView.visibility = View.GONE
    }

    private fun showErrorState(errorMessage: String) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
        errorText.text = errorMessage
    }

    /**
     * A failed request or a failure while building the strip still calls showComicTags with an
     * empty list, so the strip keeps at least the "精选" entry.
     */
    private fun loadComicTags() {
        comicApiService.getComicTags(
            onSuccess = { tagsList ->
                runOnUiThread {
                    try {
                        showComicTags(tagsList)
                    } catch (e: Exception) {
                        Log.e("ComicListActivity", "数据解析错误: ${e.message}", e)
                        showComicTags(emptyList())
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    Log.e("ComicListActivity", "获取漫画标签失败: ${exception.message}", exception)
                    showComicTags(emptyList())
                }
            }
        )
    }

    /**
     * Rebuilds the whole strip. createTagButton updates currentTagIndex as a side effect, so the
     * buttons must be added one by one in list order.
     */
    private fun showComicTags(tagsList: List<ComicTag>) {
        tagsContainer.removeAllViews()
        tagList.clear()
        tagList.addAll(tagsList) // 保存标签列表

        // 添加"精选"标签
        val featuredTag = createTagButton("精选", "", tagId.isEmpty())
        tagsContainer.addView(featuredTag)

        // 添加其他标签
        tagsList.forEach { tag ->
            val tagButton = createTagButton(tag.name, tag.id, tag.id == tagId)
            tagsContainer.addView(tagButton)
        }

        // 初始化时更新指示器位置（新标签布局完成后再量）
        if (currentTagIndex < tagsContainer.childCount) {
            val selectedTag = tagsContainer.getChildAt(currentTagIndex) as LinearLayout
            // Posting waits until the new buttons have been laid out, so updateTagsIndicator
            // measures real bounds rather than zero.
            selectedTag.post { updateTagsIndicator(selectedTag) }
        }
    }

    /**
     * Builds a vertical container with the text as child 0 and the underline as child 1.
     * resetAllTags, setTagSelected and selectTagAtIndex all rely on that order.
     */
    private fun createTagButton(tagName: String, tagId: String, isSelected: Boolean): LinearLayout {
        val margin = resources.getDimensionPixelSize(R.dimen.tag_margin)

        val tagContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        val tagText = TextView(this).apply {
            text = tagName
            textSize = 16f
        }

        val underline = View(this).apply {
            // A 3 px line as wide as the tag; it stays GONE unless the tag is selected.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                3
            )
        }

        // 设置选中状态
        if (isSelected) {
            tagText.setTextColor(resources.getColor(R.color.purple_500))

            underline.visibility = View.VISIBLE
            underline.setBackgroundColor(resources.getColor(R.color.purple_500))
            // The button is added right after it is returned, so the current childCount is the
            // index it will get. For example, the first fetched tag gets 1 because "精选" is already
            // at 0.
            currentTagIndex = tagsContainer.childCount
        } else {
            tagText.setTextColor(resources.getColor(android.R.color.black))
            underline.visibility = View.GONE
        }

        // 设置文本底部 padding
        tagText.setPadding(0, 0, 0, 4)

        tagContainer.addView(tagText)
        tagContainer.addView(underline)

        // The click captures this button's name and id, which handleTagClick uses for the new
        // request.
        tagContainer.setOnClickListener {
            handleTagClick(tagContainer, tagName, tagId)
        }

        tagContainer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Horizontal spacing is the tag_margin dimension plus 8 px on each side.
            setMargins(margin + 8, 0, margin + 8, 0)
        }

        return tagContainer
    }

    /**
     * Restyles the strip and moves the indicator before changing listType and tagId. The new pair
     * is set before fetchComicData captures it, so responses for the previous selection are
     * dropped. An empty id ("精选") loads the recent list; any other id loads that tag.
     */
    private fun handleTagClick(tagContainer: LinearLayout, tagName: String, tagId: String) {
        // 重置所有标签的样式
        resetAllTags()

        // 设置当前标签为选定状态
        setTagSelected(tagContainer)

        // 更新指示器位置
        updateTagsIndicator(tagContainer)

        // 更新当前标签索引
        currentTagIndex = tagsContainer.indexOfChild(tagContainer)

        // 根据标签ID重新获取漫画数据
        this.tagId = tagId
        this.tagName = tagName

        if (tagId.isEmpty()) {
            listType = TYPE_RECENT
            fetchComicData()
        } else {
            listType = TYPE_BY_TAG
            fetchComicData()
        }
    }

    /**
     * Clears the selection styling on every child, including "精选", because the previous selection
     * is not tracked by view.
     */
    private fun resetAllTags() {
        for (i in 0 until tagsContainer.childCount) {
            val tagContainer = tagsContainer.getChildAt(i) as LinearLayout
            val tagText = tagContainer.getChildAt(0) as TextView
            val underline = tagContainer.getChildAt(1)

            tagText.setTextColor(resources.getColor(android.R.color.black))
            underline.visibility = View.GONE
        }
    }

    private fun setTagSelected(tagContainer: LinearLayout) {
        val tagText = tagContainer.getChildAt(0) as TextView
        val underline = tagContainer.getChildAt(1)

        tagText.setTextColor(resources.getColor(R.color.purple_500))
        underline.visibility = View.VISIBLE
        underline.setBackgroundColor(resources.getColor(R.color.purple_500))
    }

    /**
     * Places the indicator under the tag using screen coordinates. Example: tag left 260, scroll
     * view left 20, padding 16 gives marginStart 256. The visible rect is clipped, so a partly
     * scrolled-off tag yields a narrower width. The position jumps; only alpha is animated.
     */
    private fun updateTagsIndicator(selectedTag: LinearLayout) {
        // 计算选中标签的可见位置
        val tagRect = Rect()
        selectedTag.getGlobalVisibleRect(tagRect)

        // 获取父容器的位置
        val parentRect = Rect()
        tagsScrollView.getGlobalVisibleRect(parentRect)

        // 计算相对位置：选中标签左边缘 - 父容器左边缘 + 父容器内边距
        val marginStart = tagRect.left - parentRect.left + tagsScrollView.paddingLeft

        // 取消之前正在运行的动画
        if (indicatorAnimator?.isRunning == true) {
            indicatorAnimator?.cancel()
        }

        // 更新指示器的宽度和位置
        val layoutParams = tagsIndicator.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = tagRect.width()
        layoutParams.marginStart = marginStart
        // Reassigning the params makes the ConstraintLayout lay out the indicator again with the
        // new width and margin.
        tagsIndicator.layoutParams = layoutParams

        // 添加过渡动画
        indicatorAnimator = ObjectAnimator.ofFloat(tagsIndicator, "alpha", 0.5f, 1f).apply {
            duration = 300
            start()
        }
    }

    /**
     * This runs before any child sees the event, so a swipe anywhere on the screen, including over
     * the grid, switches tags; one that starts on the tag strip is left to the strip's scrolling.
     * The event is still passed on, so scrolling and clicks also happen.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                endX = ev.x
                endY = ev.y

                val deltaY = endY - startY
                val deltaX = endX - startX

                // 检查是否是纯水平滑动（垂直移动距离小于阈值）
                val isHorizontalScroll = Math.abs(deltaY) < VERTICAL_SCROLL_THRESHOLD
                // 检查水平滑动距离是否超过阈值
                val isSwiping = Math.abs(deltaX) > SWIPE_THRESHOLD

                // 从标签栏上开始的滑动只滚动标签栏
                val tagsRect = Rect()
                // Only the starting point is tested, so a swipe that begins below the strip and
                // ends on it still switches tags.
                val onTags = tagsScrollView.getGlobalVisibleRect(tagsRect) && tagsRect.contains(startX.toInt(), startY.toInt())

                if (isHorizontalScroll && isSwiping && !onTags) {
                    if (deltaX > 0) {
                        // 向右滑动，切换到前一个标签
                        switchToPreviousTag()
                    } else {
                        // 向左滑动，切换到后一个标签
                        switchToNextTag()
                    }
                }
            }
        }
        // The event is always passed on, so the grid also receives the gesture that switched tags.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Does nothing at the first position, so swiping right on "精选" has no effect.
     */
    private fun switchToPreviousTag() {
        if (currentTagIndex > 0) {
            currentTagIndex--
            selectTagAtIndex(currentTagIndex)
        }
    }

    /**
     * Does nothing at the last child, including when the strip holds only "精选".
     */
    private fun switchToNextTag() {
        if (currentTagIndex < tagsContainer.childCount - 1) {
            currentTagIndex++
            selectTagAtIndex(currentTagIndex)
        }
    }

    /**
     * Turns a strip position back into a name and id, then reuses the click path. After layout,
     * requestRectangleOnScreen asks the horizontal scroll view to bring the tag fully into view.
     */
    private fun selectTagAtIndex(index: Int) {
        val tagContainer = tagsContainer.getChildAt(index) as LinearLayout
        val tagText = tagContainer.getChildAt(0) as TextView
        val tagName = tagText.text.toString()

        // 判断是否是"精选"标签
        val tagId = if (index == 0) "" else tagList[index - 1].id

        // handleTagClick recomputes currentTagIndex from the view's position, which gives the same
        // index.
        handleTagClick(tagContainer, tagName, tagId)

        // 自动滚动到选中的标签位置，确保完全显示
        tagContainer.post {
            val tagRect = Rect()
            tagContainer.getDrawingRect(tagRect)
            tagContainer.requestRectangleOnScreen(tagRect)
        }
    }
}
