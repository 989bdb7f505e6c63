/*
 * Runs the home screen: a banner carousel, two grids of up to six recent and hot comics, a
 * horizontal tag strip that switches the page between those grids and a paged grid of one tag's
 * comics, and a bottom bar that hands off to other screens. Requests go through ComicApiService,
 * whose success and error callbacks apply their results on the UI thread via runOnUiThread. Tag
 * selection is shared state: currentTagIndex, currentTagId and currentRequestTagId decide which
 * responses are applied, and each tag's first page is cached as JSON through
 * SharedPreferencesManager. onCreate must bind views and create the service before any request
 * starts, and horizontal swipes below the category navigation move the selection to the
 * neighbouring tag.
 */
package com.example.myapplication

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.example.myapplication.adapter.BannerAdapter
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Banner
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.UpdateData
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask

/**
 * The deprecated calls this suppression covers include resources.getColor(Int), used for the tag
 * colours below.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    
    /**
     * Grid for recent comics; shown and hidden together with scrollViewContent and hotRecyclerView
     * when the page switches between 精选 and a tag.
     */
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    /**
     * Paged grid for the selected tag; it is visible in place of scrollViewContent whenever a tag
     * other than 精选 is chosen.
     */
    private lateinit var tagComicRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var scrollViewContent: ScrollView
    /**
     * Banner that showRefreshTip animates in and out after new content is bound; it contains the
     * refresh_text view.
     */
    private lateinit var refreshTip: LinearLayout
    private lateinit var tagsScrollView: HorizontalScrollView
    private lateinit var tagsContainer: LinearLayout
    /**
     * Sliding underline placed by updateTagsIndicator through its ConstraintLayout leftMargin,
     * separate from the per-tag underline views made in createTagButton.
     */
    private lateinit var tagsIndicator: View
    /**
     * The running AnimatorSet that moves tagsIndicator, kept so a new move can cancel it first.
     */
    private var indicatorAnimator: Animator? = null
    /**
     * Index of the selected tag inside tagsContainer, counting 精选 as 0; swipes step it and the
     * tag-strip scroll listener reads it.
     */
    private var currentTagIndex: Int = 0
    private lateinit var bannerViewPager: ViewPager2
    private lateinit var bannerIndicator: LinearLayout
    
    // 快速搜索组件
    private lateinit var searchEditText: EditText
    
    // 分类入口按钮
    private lateinit var categoryButton: Button
    private lateinit var rankingButton: Button
    private lateinit var newComicButton: Button
    private lateinit var hottestButton: Button
    
    // 分类导航组件
    private lateinit var categoryNavigation: LinearLayout
    
    // 底部导航组件
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView
    
    /**
     * Touch coordinates recorded by dispatchTouchEvent on down and up, then read by
     * isTouchInAllowedArea and handleSwipeGesture.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var endX: Float = 0f
    private var endY: Float = 0f
    /**
     * Pixel distances: a horizontal move must exceed 50 and a vertical move must not exceed 100
     * for handleSwipeGesture to switch tags.
     */
    private val SWIPE_THRESHOLD = 50
    private val VERTICAL_SCROLL_THRESHOLD = 100
    
    /**
     * Tags from the server without 精选; the tag at tagsContainer index i is tagList[i - 1].
     */
    private val tagList: MutableList<ComicTag> = mutableListOf()
    /**
     * Next page to request for the current tag; it becomes 2 once page 1 is shown, from cache or
     * network, and rises by one for each non-empty extra page.
     */
    private var currentTagPage: Int = 1
    /**
     * Set while a tag page request is outstanding so the scroll listener and loadMoreTagComics do
     * not start a second one.
     */
    private var isLoadingTagComics: Boolean = false
    /**
     * Tag whose comics tagComicList holds; fetchComicsByTag sets it, and while it is empty the
     * scroll listener and loadMoreTagComics do not page.
     */
    private var currentTagId: String = ""
    /**
     * Every loaded comic for currentTagId, page after page; the tag grid's adapter receives copies
     * of it or the list itself.
     */
    private val tagComicList: MutableList<Comic> = mutableListOf()
    /**
     * Comics per tag page, sent as size in both tag requests.
     */
    private val PAGE_SIZE: Int = 12
    /**
     * Set together with currentTagId on every tag fetch, and cleared when 精选 is picked. Network
     * callbacks compare their own tagId against it so that late responses for an earlier tag are ignored.
     */
    private var currentRequestTagId: String = ""
    
    private lateinit var bannerAdapter: BannerAdapter
    /**
     * Backing list handed to BannerAdapter in initBanner; it is cleared and refilled in place, so
     * notifyDataSetChanged is enough to refresh the pager.
     */
    private val bannerList: MutableList<Banner> = mutableListOf()
    /**
     * Auto-advance timer; null while stopped.
     */
    private var bannerTimer: Timer? = null
    /**
     * Page the banner timer advances from; onPageSelected keeps it in step with manual swipes.
     */
    private var currentBannerPosition: Int = 0
    
    private lateinit var comicApiService: ComicApiService
    /**
     * Time of the last accepted comic tap in milliseconds, shared by all three comic grids; taps
     * within CLICK_DELAY of it are dropped.
     */
    private var lastClickTime: Long = 0
    private val CLICK_DELAY = 500L
    
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    companion object {
        /**
         * Lives in the companion object, so the flag outlasts this activity instance and stays set
         * for the rest of the process, even when MainActivity is finished and started again from
         * the bottom bar.
         */
        private var isAnnouncementShownInSession: Boolean = false
    }
    
    /**
     * Order matters here: every lateinit view is looked up, comicApiService and
     * sharedPreferencesManager are created, and initBanner sets bannerAdapter before any request
     * whose callback could touch them is started. The update check and announcement go out first,
     * then the banner, recent, hot and tag requests.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        latestRecyclerView = findViewById(R.id.latest_recycler_view)
        hotRecyclerView = findViewById(R.id.hot_recycler_view)
        tagComicRecyclerView = findViewById(R.id.tag_comic_recycler_view)
        scrollViewContent = findViewById(R.id.scroll_view_content)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        searchEditText = findViewById(R.id.search_edit_text)
        refreshTip = findViewById(R.id.refresh_tip)
        tagsScrollView = findViewById(R.id.tags_scroll_view)
        tagsContainer = findViewById(R.id.tags_container)
        tagsIndicator = findViewById(R.id.tags_indicator)
        
        // 优化标签漫画列表的性能
        val tagComicLayoutManager = GridLayoutManager(this, 3)
        // Same grid setup as the latest and hot grids: three columns, five items prefetched and
        // twenty off-screen item views cached.
        tagComicLayoutManager.initialPrefetchItemCount = 5
        tagComicRecyclerView.layoutManager = tagComicLayoutManager
        tagComicRecyclerView.setItemViewCacheSize(20)
        tagComicRecyclerView.setHasFixedSize(true)
        // The anonymous decoration overrides nothing, so it adds no offsets and draws nothing.
        val tagComicItemDecoration = object : RecyclerView.ItemDecoration() {}
        tagComicRecyclerView.addItemDecoration(tagComicItemDecoration)
        
        // 为标签漫画列表添加滚动事件监听，实现分页加载
        tagComicRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Paging trigger: when scrolling stops with the final adapter item visible, no load
            // running and a tag set, the next page is requested. Example: with 12 items the last
            // visible position must be 11.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                    if (layoutManager != null) {
                        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        // With zero items both sides of the comparison below are -1, so the
                        // condition can also hold on an empty grid.
                        val totalItemCount = layoutManager.itemCount
                        // 当滚动到列表底部时，加载下一页
                        if (lastVisibleItemPosition == totalItemCount - 1 && !isLoadingTagComics && currentTagId.isNotEmpty()) {
                            loadMoreTagComics()
                        }
                    }
                }
            }
        })
        
        bannerViewPager = findViewById(R.id.banner_viewpager)
        bannerIndicator = findViewById(R.id.banner_indicator)
        categoryButton = findViewById(R.id.category_button)
        rankingButton = findViewById(R.id.ranking_button)
        newComicButton = findViewById(R.id.new_comic_button)
        hottestButton = findViewById(R.id.hottest_button)
        
        // 初始化分类导航组件
        categoryNavigation = findViewById(R.id.category_navigation)
        
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        navIconHome = findViewById(R.id.nav_icon_home)
        navIconBookshelf = findViewById(R.id.nav_icon_bookshelf)
        navIconCircle = findViewById(R.id.nav_icon_circle)
        navIconMy = findViewById(R.id.nav_icon_my)
        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)
        
        // Created before checkAppUpdate and checkAnnouncement below, which use it at once.
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 应用更新检测
        checkAppUpdate()
        // 公告（每次应用会话只显示一次）
        checkAnnouncement()
        
        // 优化RecyclerView的性能配置
        val latestLayoutManager = GridLayoutManager(this, 3)
        latestLayoutManager.initialPrefetchItemCount = 5
        latestRecyclerView.layoutManager = latestLayoutManager
        latestRecyclerView.setItemViewCacheSize(20)
        latestRecyclerView.setHasFixedSize(true)
        latestRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        
        val hotLayoutManager = GridLayoutManager(this, 3)
        hotLayoutManager.initialPrefetchItemCount = 5
        hotRecyclerView.layoutManager = hotLayoutManager
        hotRecyclerView.setItemViewCacheSize(20)
        hotRecyclerView.setHasFixedSize(true)
        hotRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        
        // 为两个网格列表添加同一个ItemDecoration
        val itemDecoration = object : RecyclerView.ItemDecoration() {}
        // One decoration instance serves both grids; like the tag grid's, it overrides nothing.
        latestRecyclerView.addItemDecoration(itemDecoration)
        hotRecyclerView.addItemDecoration(itemDecoration)
        
        // 初始化快速搜索框
        searchEditText.setOnClickListener {
            // Tapping the search field opens SearchActivity rather than taking input here.
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }
        
        setupBottomNavigation()
        
        // 设置默认选中首页
        setNavItemSelected(navItemHome)
        
        // initBanner must run before fetchBannerData because the fetch callbacks call
        // bannerAdapter.notifyDataSetChanged.
        initBanner()
        fetchBannerData()
        
        fetchRecentComics()
        fetchHotComics()
        loadComicTags()
        
        // 使用dispatchTouchEvent方法实现左右滑动手势监听
        // 这样可以在根视图级别拦截触摸事件，不影响子视图的事件处理
        Log.d("MainActivity", "触摸监听器已改为使用dispatchTouchEvent方法")

        // 监听分类导航的滚动，更新指示器位置
        tagsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // Runs on each scroll of the tag strip and re-places tagsIndicator, whose position
            // subtracts tagsScrollView.scrollX; each call cancels the running move and starts a
            // new 300 ms one. The listener is called on the UI thread, so runOnUiThread runs the
            // block at once.
            runOnUiThread {
                // 重新计算当前选中标签的位置，更新指示器
                if (currentTagIndex >= 0 && currentTagIndex < tagsContainer.childCount) {
                    val tagContainer = tagsContainer.getChildAt(currentTagIndex)
                    if (tagContainer is LinearLayout) {
                        updateTagsIndicator(tagContainer)
                    }
                }
            }
        }
    }
    
    /**
     * Cancels the banner Timer; without this its thread keeps posting page changes to a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 页面销毁时停止轮播定时器
        stopBannerTimer()
    }
    
    /**
     * Wires the four bottom bar items and the four shortcut buttons. Each bar item shrinks to 95 %
     * for 100 ms and grows back for 100 ms; the three that leave start their screen without a
     * transition and finish this activity only when the second animation ends, about 200 ms after
     * the tap.
     */
    private fun setupBottomNavigation() {
        // 首页点击事件
        navItemHome.setOnClickListener {
            // 添加点击反馈动画
            navItemHome.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemHome.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
            
            // Selection styling is applied right away, while the press animation is still running;
            // for home nothing else happens.
            setNavItemSelected(navItemHome)
            // 首页已经是当前页面，不需要执行跳转操作
        }
        
        // 书架点击事件
        navItemBookshelf.setOnClickListener {
            // 添加点击反馈动画
            navItemBookshelf.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemBookshelf.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .withEndAction {
                            val intent = Intent(this, BookshelfActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                            }
                            startActivity(intent)
                            // Finishing right after startActivity removes this instance, so Back
                            // from the new screen does not return to it.
                            finish()
                        }
                        .start()
                }
                .start()
            
            setNavItemSelected(navItemBookshelf)
        }
        
        // 圈子点击事件
        navItemCircle.setOnClickListener {
            // 添加点击反馈动画
            navItemCircle.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemCircle.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .withEndAction {
                            val intent = Intent(this, CircleActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                            }
                            startActivity(intent)
                            finish()
                        }
                        .start()
                }
                .start()
            
            setNavItemSelected(navItemCircle)
        }
        
        // 我的点击事件
        navItemMy.setOnClickListener {
            // 添加点击反馈动画
            navItemMy.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    // Login state is read when the animation ends, not at the tap: logged-in users
                    // get UserProfileActivity, others MyActivity.
                    navItemMy.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .withEndAction {
                            // 检查用户登录状态，选择不同的页面
                            val intent = if (SharedPreferencesManager.getInstance(this).isLoggedIn()) {
                                Intent(this, UserProfileActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                                }
                            } else {
                                Intent(this, MyActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                                }
                            }
                            startActivity(intent)
                            finish()
                        }
                        .start()
                }
                .start()
            
            setNavItemSelected(navItemMy)
        }
        
        // 分类入口按钮点击事件
        categoryButton.setOnClickListener {
            val intent = Intent(this, CategoryActivity::class.java)
            startActivity(intent)
        }
        
        // 排行榜入口按钮点击事件
        rankingButton.setOnClickListener {
            val intent = Intent(this, RankingActivity::class.java)
            startActivity(intent)
        }
        
        // 最新上架按钮点击事件
        newComicButton.setOnClickListener {
            val intent = Intent(this, ComicListActivity::class.java)
            // Both list shortcuts open ComicListActivity; only the EXTRA_LIST_TYPE value tells it
            // which list to show.
            intent.putExtra(ComicListActivity.EXTRA_LIST_TYPE, ComicListActivity.TYPE_RECENT)
            startActivity(intent)
        }
        
        // 最热推荐按钮点击事件
        hottestButton.setOnClickListener {
            val intent = Intent(this, ComicListActivity::class.java)
            intent.putExtra(ComicListActivity.EXTRA_LIST_TYPE, ComicListActivity.TYPE_HOTTEST)
            startActivity(intent)
        }
    }
    
    /**
     * Clears the selected state on all four items, icons and texts, then sets it on the given item
     * and its own icon and text. A view that is not one of the four items only gets its own flag
     * set.
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // 重置所有导航项的样式
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false
        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false
        
        // 设置选中项的样式
        selectedItem.isSelected = true
        
        when (selectedItem) {
            navItemHome -> {
                navIconHome.isSelected = true
                navTextHome.isSelected = true
            }
            navItemBookshelf -> {
                navIconBookshelf.isSelected = true
                navTextBookshelf.isSelected = true
            }
            navItemCircle -> {
                navIconCircle.isSelected = true
                navTextCircle.isSelected = true
            }
            navItemMy -> {
                navIconMy.isSelected = true
                navTextMy.isSelected = true
            }
        }
    }
    
    /**
     * Requests page 1 with size 20 and shows at most the first six comics of the first response
     * entry. An empty or missing list leaves the grid and refresh tip untouched; parse errors and
     * request failures are only logged. handleTagClick calls it again whenever 精选 is picked.
     */
    private fun fetchRecentComics() {
        comicApiService.getRecentComics(
            page = 1,
            size = 20, // 一次获取20部，只显示前6部
            onSuccess = { comicResponseList ->
                runOnUiThread {
                    try {
                        Log.d("MainActivity", "API返回数据大小: ${comicResponseList.size}")
                        val comicResponse = comicResponseList.firstOrNull()
                        Log.d("MainActivity", "第一个ComicResponse: $comicResponse")
                        val comicList = comicResponse?.comicList ?: emptyList()
                        Log.d("MainActivity", "漫画列表大小: ${comicList.size}")
                        
                        // 只显示前6部漫画
                        val limitedComicList = comicList.take(6)
                        if (limitedComicList.isNotEmpty()) {
                            showLatestComicList(limitedComicList)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Log.e("MainActivity", "网络请求失败: ${e.message}", e)
                }
            }
        )
    }
    
    /**
     * Same flow as fetchRecentComics for the hot grid; both call showRefreshTip, so when both
     * succeed the tip animation restarts for the second.
     */
    private fun fetchHotComics() {
        comicApiService.getHotComics(
            page = 1,
            size = 20, // 一次获取20部，只显示前6部
            onSuccess = { comicResponseList ->
                runOnUiThread {
                    try {
                        Log.d("MainActivity", "热门推荐API返回数据大小: ${comicResponseList.size}")
                        val comicResponse = comicResponseList.firstOrNull()
                        Log.d("MainActivity", "热门推荐第一个ComicResponse: $comicResponse")
                        val comicList = comicResponse?.comicList ?: emptyList()
                        Log.d("MainActivity", "热门推荐漫画列表大小: ${comicList.size}")
                        
                        // 只显示前6部漫画
                        val limitedComicList = comicList.take(6)
                        if (limitedComicList.isNotEmpty()) {
                            showHotComicList(limitedComicList)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "热门推荐数据解析错误: ${e.message}", e)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Log.e("MainActivity", "热门推荐网络请求失败: ${e.message}", e)
                }
            }
        )
    }
    
    /**
     * A parse exception or request error still builds the strip through
     * showComicTags(emptyList()), leaving 精选 as the only tag.
     */
    private fun loadComicTags() {
        comicApiService.getComicTags(
            onSuccess = { tagsList: List<ComicTag> ->
                runOnUiThread {
                    try {
                        showComicTags(tagsList)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                        showComicTags(emptyList())
                    }
                }
            },
            onError = { e: Exception ->
                runOnUiThread {
                    Log.e("MainActivity", "获取漫画标签失败: ${e.message}", e)
                    showComicTags(emptyList())
                }
            }
        )
    }
    
    /**
     * Rebuilds the tag strip: 精选 first with an empty id and the selected look, then one button per
     * server tag in order, the layout selectTagAtIndex relies on. After 100 ms, if the container
     * is visible, the buttons fade and grow in with a 30 ms stagger and tagsIndicator moves under
     * 精选.
     */
    private fun showComicTags(tagsList: List<ComicTag>) {
        tagsContainer.removeAllViews()
        
        // tagList is replaced in the same order as the buttons, keeping container index i mapped
        // to tagList[i - 1].
        tagList.clear()
        tagList.addAll(tagsList)
        
        val allButtons: MutableList<LinearLayout> = mutableListOf()
        
        // 创建"精选"选项（作为第一个固定标签）
        val featuredTag: LinearLayout = createTagButton("精选", "", true)
        tagsContainer.addView(featuredTag)
        allButtons.add(featuredTag)
        
        // 创建动态标签按钮
        tagsList.forEach { tag: ComicTag ->
            val tagButton: LinearLayout = createTagButton(tag.name, tag.id, false)
            tagsContainer.addView(tagButton)
            allButtons.add(tagButton)
        }
        
        // 播放标签入场动画，并初始化指示器位置到第一个标签（精选）
        tagsContainer.postDelayed({
            if (tagsContainer.visibility == View.VISIBLE) {
                var index = 0
                allButtons.forEach { button: LinearLayout ->
                    if (button.visibility == View.VISIBLE) {
                        // Stagger example: the button at index 4 starts after 4 × 30 = 120 ms and
                        // finishes at 420 ms.
                        button.alpha = 0f
                        button.scaleX = 0.8f
                        button.scaleY = 0.8f
                        button.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(300)
                            .setStartDelay(index * 30L)
                            .setInterpolator(DecelerateInterpolator(1.2f))
                            .start()
                    }
                    // index counts every button, hidden ones included, so each delay follows the
                    // container position.
                    index++
                }
                // If 精选 has not been laid out yet, updateTagsIndicator itself waits for layout
                // before placing the bar.
                updateTagsIndicator(featuredTag)
            }
        }, 100)
    }
    
    /**
     * Builds one tag: a vertical LinearLayout whose child 0 is the label and child 1 a 3-pixel
     * underline; resetAllTags, handleTagClick and setTagSelected find them by these positions.
     * Unselected tags get black text and a GONE underline. The click handler captures tagName and
     * tagId, so each button carries the tag it selects.
     */
    private fun createTagButton(tagName: String, tagId: String, isSelected: Boolean): LinearLayout {
        val tagMargin: Int = resources.getDimensionPixelSize(R.dimen.tag_margin)
        
        // 创建标签容器
        val tagContainer = LinearLayout(this)
        tagContainer.orientation = LinearLayout.VERTICAL
        tagContainer.gravity = Gravity.CENTER_HORIZONTAL
        
        // 标签文本
        val tagTextView = TextView(this)
        tagTextView.text = tagName
        tagTextView.textSize = 16f
        tagTextView.minHeight = resources.getDimensionPixelSize(R.dimen.tag_text_min_height)  // 最小高度
        tagTextView.visibility = View.VISIBLE  // 确保初始可见
        val textLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        tagTextView.layoutParams = textLayoutParams
        
        // 指示器
        val indicator = View(this)
        val indicatorLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            3
        )
        indicatorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        indicator.layoutParams = indicatorLayoutParams
        
        // 根据选中状态设置样式
        if (isSelected) {
            tagTextView.setTextColor(resources.getColor(R.color.purple_500))
            tagTextView.visibility = View.VISIBLE  // 确保可见
            indicator.visibility = View.VISIBLE
            indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
        } else {
            tagTextView.setTextColor(resources.getColor(android.R.color.black))
            tagTextView.visibility = View.VISIBLE  // 确保可见
            indicator.visibility = View.GONE
        }
        
        // 设置标签文本的paddingBottom以容纳indicator
        tagTextView.setPadding(0, 0, 0, 4)  // 给indicator留出空间
        
        // 将组件添加到容器
        tagContainer.addView(tagTextView)
        tagContainer.addView(indicator)
        
        tagContainer.setOnClickListener {
            handleTagClick(tagContainer, tagName, tagId)
        }
        
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Horizontal margins are tag_margin plus 8 raw pixels on each side, with no vertical
        // margin.
        layoutParams.setMargins(
            tagMargin + 8,
            0,
            tagMargin + 8,
            0
        )
        tagContainer.layoutParams = layoutParams
        
        return tagContainer
    }
    
    /**
     * Central tag switch, used by taps and by selectTagAtIndex. It restyles all tags, records the
     * new index, then either returns to the home grids for 精选 (empty id) or shows the tag grid and
     * loads that tag. Setting currentRequestTagId to the empty id for 精选 makes a pending tag
     * response drop itself.
     */
    private fun handleTagClick(tagContainer: LinearLayout, tagName: String, tagId: String) {
        Log.d("MainActivity", "handleTagClick - tagName: $tagName, tagId: $tagId")
        
        // 先重置所有按钮状态
        resetAllTags()
        
        // 然后明确设置当前选中的标签样式
        if (tagContainer.childCount >= 2) {
            val tagTextView = tagContainer.getChildAt(0)
            val indicator = tagContainer.getChildAt(1)
            
            if (tagTextView is TextView) {
                tagTextView.setTextColor(resources.getColor(R.color.purple_500))
                tagTextView.visibility = View.VISIBLE
                tagTextView.alpha = 1f
            }
            
            indicator.visibility = View.VISIBLE
            indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
        }
        
        // indexOfChild returns -1 for a view outside tagsContainer; the scroll listener's range
        // check then skips indicator updates.
        currentTagIndex = tagsContainer.indexOfChild(tagContainer)
        
        if (tagId.isEmpty()) {
            currentRequestTagId = tagId
            loadingProgress.visibility = View.GONE
            showHomeContent()
            // The home grids are requested again on each return to 精选 rather than restored from
            // memory.
            fetchRecentComics()
            fetchHotComics()
        } else {
            showTagComicList()
            fetchComicsByTag(tagId, tagName)
        }
    }
    
    /**
     * Swaps the page to the home grids in two steps: everything is hidden and the window asked to
     * re-lay out, then after 50 ms the scroll content and both grids are made visible at full
     * opacity. Pending view animations are cancelled first so none keeps changing alpha after the
     * switch.
     */
    private fun showHomeContent() {
        runOnUiThread {
            // 取消所有动画
            scrollViewContent.animate().cancel()
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()
            
            // 先隐藏所有元素
            tagComicRecyclerView.visibility = View.GONE
            
            scrollViewContent.visibility = View.GONE
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
            
            // 强制更新布局
            window.decorView.requestLayout()
            window.decorView.invalidate()
            
            // 延迟50ms后显示新元素，确保布局更新完成
            scrollViewContent.postDelayed({
                scrollViewContent.visibility = View.VISIBLE
                latestRecyclerView.visibility = View.VISIBLE
                hotRecyclerView.visibility = View.VISIBLE
                
                // 确保所有视图都可见
                scrollViewContent.alpha = 1f
                latestRecyclerView.alpha = 1f
                hotRecyclerView.alpha = 1f
                
                // 强制更新布局
                scrollViewContent.requestLayout()
                scrollViewContent.invalidate()
                latestRecyclerView.requestLayout()
                latestRecyclerView.invalidate()
                hotRecyclerView.requestLayout()
                hotRecyclerView.invalidate()
                
                // 强制更新整个窗口
                window.decorView.requestLayout()
                window.decorView.invalidate()
            }, 50)
        }
    }
    
    /**
     * Counterpart of showHomeContent for the tag grid: after the 50 ms delay only
     * tagComicRecyclerView is shown, before fetchComicsByTag has bound data, so the grid keeps
     * whatever its adapter last held until new data arrives.
     */
    private fun showTagComicList() {
        runOnUiThread {
            // 取消所有动画
            scrollViewContent.animate().cancel()
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()
            
            // 先隐藏所有元素
            scrollViewContent.visibility = View.GONE
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
            
            tagComicRecyclerView.visibility = View.GONE
            
            // 强制更新布局
            window.decorView.requestLayout()
            window.decorView.invalidate()
            
            // 延迟50ms后显示新元素，确保布局更新完成
            tagComicRecyclerView.postDelayed({
                tagComicRecyclerView.visibility = View.VISIBLE
                
                // 确保视图可见
                tagComicRecyclerView.alpha = 1f
                
                // 强制更新布局
                tagComicRecyclerView.requestLayout()
                tagComicRecyclerView.invalidate()
                
                // 强制更新整个窗口
                window.decorView.requestLayout()
                window.decorView.invalidate()
            }, 50)
        }
    }
    
    /**
     * Returns every tag in tagsContainer to the unselected look: black opaque label and GONE
     * underline. Children that are not LinearLayouts with at least two views are skipped.
     */
    private fun resetAllTags() {
        val childCount = tagsContainer.childCount
        for (i in 0 until childCount) {
            val child = tagsContainer.getChildAt(i)
            if (child is LinearLayout && child.childCount >= 2) {
                val tagTextView = child.getChildAt(0)
                val indicator = child.getChildAt(1)
                
                // 恢复未选中时的可见性和样式
                if (tagTextView is TextView) {
                    tagTextView.visibility = View.VISIBLE  // 确保可见
                    tagTextView.setTextColor(resources.getColor(android.R.color.black))
                    tagTextView.alpha = 1f  // 确保完全不透明
                }
                indicator.visibility = View.GONE
            }
        }
    }
    
    /**
     * Applies the selected look to one tag container: purple opaque label and visible purple
     * underline. The underline is changed only when child 0 is a TextView.
     */
    private fun setTagSelected(tagContainer: LinearLayout) {
        if (tagContainer.childCount >= 2) {
            val tagTextView = tagContainer.getChildAt(0)
            val indicator = tagContainer.getChildAt(1)
            
            // 设置选中后的可见性和样式
            if (tagTextView is TextView) {
                tagTextView.visibility = View.VISIBLE  // 确保可见
                tagTextView.setTextColor(resources.getColor(R.color.purple_500))
                tagTextView.alpha = 1f  // 确保完全不透明
                tagTextView.bringToFront()  // 确保在最上层
                indicator.visibility = View.VISIBLE
                indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
            }
        }
    }
    
    /**
     * Selects the tag at a tagsContainer position as if it were tapped, then scrolls it into view
     * and moves tagsIndicator. Index 0 is 精选 with an empty id; any other index reads tagList[index
     * - 1]. Out-of-range indexes do nothing.
     */
    private fun selectTagAtIndex(index: Int) {
        Log.d("MainActivity", "selectTagAtIndex - index: $index")
        Log.d("MainActivity", "tagsContainer.childCount: ${tagsContainer.childCount}")
        
        if (index >= 0 && index < tagsContainer.childCount) {
            val tagContainer = tagsContainer.getChildAt(index)
            Log.d("MainActivity", "tagContainer: $tagContainer, class: ${tagContainer.javaClass.name}")
            
            if (tagContainer is LinearLayout) {
                Log.d("MainActivity", "tagContainer.childCount: ${tagContainer.childCount}")
                
                val tagName: String
                val tagId: String
                
                if (index == 0) {
                    tagName = "精选"
                    tagId = ""
                } else {
                    // 关键点：确保tagList的索引正确（index - 1是因为tagContainer的第0个是"精选"）
                    val tagInfo = tagList[index - 1]
                    tagName = tagInfo.name
                    tagId = tagInfo.id
                }
                
                Log.d("MainActivity", "tagName: $tagName, tagId: $tagId")
                
                // 先执行标签点击处理
                handleTagClick(tagContainer, tagName, tagId)
                
                // 使用post延迟自动滚动
                tagContainer.post {
                    // 确保标签完整显示在可视区域
                    val rect = Rect()
                    // Runs in post so the restyled tag has been laid out; the rectangle from
                    // getGlobalVisibleRect is passed to requestRectangleOnScreen, which asks
                    // scrolling ancestors such as tagsScrollView to bring it into view.
                    tagContainer.getGlobalVisibleRect(rect)
                    tagContainer.requestRectangleOnScreen(rect)
                    
                    // Inside post this is already the UI thread, so runOnUiThread runs the block
                    // at once, after the scroll request.
                    runOnUiThread {
                        // 标签完整显示后，再激活指示器
                        updateTagsIndicator(tagContainer)
                        
                        // 确保UI更新
                        window.decorView.requestLayout()
                        window.decorView.invalidate()
                    }
                }
            }
        }
    }
    
    /**
     * Moves tagsIndicator under the centre of selectedTag over 300 ms while its alpha goes from
     * 0.5 to 1 in 200 ms. If the tag is not laid out yet it retries on the next post, so left and
     * width are measured values.
     */
    private fun updateTagsIndicator(selectedTag: LinearLayout) {
        // 确保标签已完成布局
        if (!selectedTag.isLaidOut) {
            selectedTag.post {
                updateTagsIndicator(selectedTag)
            }
            return
        }
        
        // 取消正在进行的指示器动画
        indicatorAnimator?.let {
            // Only a running animation is cancelled; a finished one stays in the field until it is
            // replaced below.
            if (it.isRunning) {
                it.cancel()
                indicatorAnimator = null
            }
        }
        
        // 获取选中标签的实际位置
        // selectedTag.left 是标签容器在 tagsContainer 中的位置
        val tagLeftInContainer = selectedTag.left
        val tagWidth = selectedTag.width
        val tagCenterInContainer = tagLeftInContainer + tagWidth / 2
        
        // 计算指示器在 tagsIndicator parent (ConstraintLayout) 中的位置
        // 需要考虑 HorizontalScrollView 的滚动位置和左边距
        val scrollViewPaddingLeft = tagsScrollView.paddingLeft
        val scrollX = tagsScrollView.scrollX
        
        // 固定指示条宽度
        val indicatorWidth = resources.getDimensionPixelSize(R.dimen.indicator_fixed_width)
        
        // 计算指示器左边距，使其居中对齐标签
        val indicatorLeftInContainer = tagCenterInContainer - indicatorWidth / 2
        
        // 转换为 ConstraintLayout 中的坐标（考虑padding和scroll）
        val finalIndicatorLeft = indicatorLeftInContainer + scrollViewPaddingLeft - scrollX
        
        // 初始化或更新指示器
        val layoutParams = tagsIndicator.layoutParams as? ConstraintLayout.LayoutParams ?: return
        
        // 计算动画起始和结束值
        val startMargin: Int = layoutParams.leftMargin
        val endMargin: Int = finalIndicatorLeft
        
        // 更新布局参数
        layoutParams.leftMargin = endMargin
        // Changing the params object does not relayout by itself; the first animation update
        // reassigns layoutParams, which does.
        layoutParams.width = indicatorWidth
        
        // 创建动画 - 使用 ValueAnimator 动画化 leftMargin
        val marginAnimator: ValueAnimator = ValueAnimator.ofInt(startMargin, endMargin)
        marginAnimator.duration = 300
        marginAnimator.interpolator = DecelerateInterpolator(1.5f)
        marginAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val currentParams = tagsIndicator.layoutParams as ConstraintLayout.LayoutParams
            currentParams.leftMargin = value
            tagsIndicator.layoutParams = currentParams
        }
        
        // 添加透明度动画效果，让指示器显示更明显
        val alphaAnimator = ObjectAnimator.ofFloat(tagsIndicator, "alpha", 0.5f, 1f)
        alphaAnimator.duration = 200
        
        // 组合动画
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(marginAnimator, alphaAnimator)
        animatorSet.start()
        // Stored so the next call can cancel this set.
        indicatorAnimator = animatorSet
        
        Log.d("MainActivity", "updateTagsIndicator - tagLeftInContainer: $tagLeftInContainer, " +
            "tagWidth: $tagWidth, tagCenter: $tagCenterInContainer, " +
            "indicatorLeft: $indicatorLeftInContainer, " +
            "scrollViewPaddingLeft: $scrollViewPaddingLeft, scrollX: $scrollX, " +
            "finalLeftMargin: $finalIndicatorLeft, " +
            "indicatorWidth: $indicatorWidth")
    }
    

    
    /**
     * Shows the spinner and hides the error view and the two home grids.
     */
    private fun showLoadingState() {
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        latestRecyclerView.visibility = View.GONE
        hotRecyclerView.visibility = View.GONE
    }
    
    /**
     * Shows message in the error view and hides the grids of whichever page is active, judged by
     * whether scrollViewContent is visible.
     */
    private fun showErrorState(message: String) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        errorText.text = message
        if (scrollViewContent.visibility == View.VISIBLE) {
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
        } else {
            tagComicRecyclerView.visibility = View.GONE
        }
    }
    
    /**
     * Binds a new ComicAdapter over a copy of comicList each call, replacing any earlier adapter.
     * A tap opens ComicDetailActivity with id, name and cover unless it comes within 500 ms of the
     * last accepted tap.
     */
    private fun showLatestComicList(comicList: List<Comic>) {
        val adapter = ComicAdapter(comicList.toMutableList()) { comic ->
            // 处理点击事件
            val currentTime = System.currentTimeMillis()
            // Example: after a tap accepted at 10000 ms, a tap at 10300 ms is dropped because 300
            // is not above 500; one at 10600 ms goes through and becomes the new lastClickTime.
            if (currentTime - lastClickTime > CLICK_DELAY) {
                // 跳转到漫画详情页面，传递漫画基本信息
                val intent = Intent(this, ComicDetailActivity::class.java).apply {
                    putExtra("comic_id", comic.id)
                    putExtra("comic_name", comic.name)
                    putExtra("comic_cover", comic.coverImage)
                }
                startActivity(intent)
                lastClickTime = currentTime
            }
        }
        latestRecyclerView.adapter = adapter
        latestRecyclerView.visibility = View.VISIBLE
    }
    
    /**
     * Starts a fresh load of a tag: it takes over currentTagId and currentRequestTagId, resets
     * paging and empties tagComicList. A cached first page is shown after 500 ms with no network
     * call; otherwise page 1 is requested behind the spinner, and a non-empty answer replaces the
     * list, is cached and is shown after 500 ms. Once a tag has a cache entry, this method does
     * not ask the server for its page 1 again.
     */
    private fun fetchComicsByTag(tagId: String, tagName: String) {
        Log.d("MainActivity", "获取漫画数据 - 标签ID: $tagId, 标签名称: $tagName")
        
        // 更新当前标签ID
        currentTagId = tagId
        
        // 更新请求的标签ID
        currentRequestTagId = tagId
        
        // 重置当前页码
        currentTagPage = 1
        
        // 清空漫画列表
        tagComicList.clear()
        
        // 1. 加载缓存数据
        val cachedComics = loadTagComicList(tagId)
        // An empty cached list counts as a miss and takes the network path.
        if (cachedComics != null && cachedComics.isNotEmpty()) {
            // A cache hit is shown without a network request in this call, so isLoadingTagComics
            // is cleared: a request still pending for an earlier tag is stale.
            Log.d("MainActivity", "使用缓存数据 - 漫画数量: ${cachedComics.size}")
            // Spinner and error view are hidden since the cached data is shown without waiting.
            loadingProgress.visibility = View.GONE
            errorLayout.visibility = View.GONE
            isLoadingTagComics = false
            // 显示缓存数据
            tagComicList.addAll(cachedComics)
            // The cache holds page 1, so paging goes on from page 2.
            currentTagPage++
            showRefreshTip()
            // 延迟500ms再显示列表
            refreshTip.postDelayed({
                // The lambda reads the shared tagComicList when the 500 ms run out, so it shows
                // whatever that list holds at that moment.
                showTagComicListView(tagComicList)
            }, 500)
        } else {
            Log.d("MainActivity", "无缓存数据，触发网络请求")
            // 2. 直接触发网络请求
            loadingProgress.visibility = View.VISIBLE
            errorLayout.visibility = View.GONE
            // Set before the request so a scroll to the bottom during the wait cannot start
            // loadMoreTagComics.
            isLoadingTagComics = true
            
            comicApiService.getComicsByTag(
                tagId = tagId,
                page = currentTagPage,
                size = PAGE_SIZE,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        // A response for a tag other than currentRequestTagId returns early, but
                        // because the return sits inside try, the finally block still clears
                        // isLoadingTagComics.
                        try {
                            // 检查请求是否仍然有效（标签未被切换）
                            if (currentRequestTagId != tagId) {
                                Log.d("MainActivity", "Request cancelled: tag changed from $tagId to $currentRequestTagId")
                                return@runOnUiThread
                            }
                            
                            loadingProgress.visibility = View.GONE
                            // Only the first response entry is used; a missing entry or list
                            // counts as empty.
                            val comicResponse = comicResponseList.firstOrNull()
                            val comicList = comicResponse?.comicList ?: emptyList()
                            
                            if (comicList.isNotEmpty()) {
                                Log.d("MainActivity", "网络请求成功 - 漫画数量: ${comicList.size}")
                                
                                // 3. 最新数据替换展示
                                tagComicList.clear()
                                // The list is replaced, not appended, as this is page 1 of a fresh
                                // load.
                                tagComicList.addAll(comicList)
                                
                                // 4. 缓存最新数据
                                saveTagComicList(tagId, tagComicList)
                                
                                // 5. 显示刷新成功提示
                                showRefreshTip()
                                // 6. 延迟500ms再显示列表
                                refreshTip.postDelayed({
                                    showTagComicListView(tagComicList)
                                }, 500)
                                
                                // 更新页码
                                currentTagPage++
                            } else {
                                // Only while currentTagPage is still 1 is an empty answer shown as
                                // an error; otherwise it is silent.
                                if (currentTagPage == 1) {
                                    // 网络请求成功但无数据，显示空状态
                                    Log.d("MainActivity", "网络请求成功，但无数据")
                                    showErrorState("没有找到该标签的漫画数据")
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure shows the error text and hides the tag grid even if
                            // tagComicList already holds items.
                            showErrorState("数据解析错误")
                            Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                        } finally {
                            isLoadingTagComics = false
                        }
                    }
                },
                onError = { e ->
                    runOnUiThread {
                        // 检查请求是否仍然有效（标签未被切换）
                        if (currentRequestTagId != tagId) {
                            // On a stale error the loading flag is left as it is: the current tag's
                            // own request clears it, and a cached tag cleared it when shown.
                            Log.d("MainActivity", "Error callback cancelled: tag changed from $tagId to $currentRequestTagId")
                            return@runOnUiThread
                        }
                        
                        loadingProgress.visibility = View.GONE
                        // The error view appears only when nothing is loaded; otherwise the
                        // failure is just logged.
                        if (tagComicList.isEmpty()) {
                            showErrorState("网络请求失败")
                        }
                        Log.e("MainActivity", "网络请求失败: ${e.message}", e)
                        isLoadingTagComics = false
                    }
                }
            )
        }
    }
    
    /**
     * Puts comicList into the tag grid: an existing ComicAdapter receives a copy through
     * updateData, otherwise a new adapter with the same debounced detail tap as the home grids is
     * created once and reused afterwards.
     */
    private fun showTagComicListView(comicList: List<Comic>) {
        val adapter = tagComicRecyclerView.adapter
        if (adapter is ComicAdapter) {
            // 如果已有适配器，更新数据
            adapter.updateData(comicList.toMutableList())
        } else {
            // 创建新的适配器
            val newAdapter = ComicAdapter(comicList.toMutableList()) { comic ->
                // 处理点击事件
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime > CLICK_DELAY) {
                    // 跳转到漫画详情页面，传递漫画基本信息
                    val intent = Intent(this, ComicDetailActivity::class.java).apply {
                        putExtra("comic_id", comic.id)
                        putExtra("comic_name", comic.name)
                        putExtra("comic_cover", comic.coverImage)
                    }
                    startActivity(intent)
                    lastClickTime = currentTime
                }
            }
            tagComicRecyclerView.adapter = newAdapter
        }
        
        tagComicRecyclerView.visibility = View.VISIBLE
    }
    
    /**
     * Requests page currentTagPage of currentTagId when no load is running, appends a non-empty
     * result and moves the page on by one. An empty page leaves the number as it is, so the next
     * scroll to the bottom asks for the same page again. Example: with page 1 shown from cache,
     * the first call asks for page 2 with size 12.
     */
    private fun loadMoreTagComics() {
        if (currentTagId.isNotEmpty() && !isLoadingTagComics) {
            isLoadingTagComics = true
            
            // The tag is captured so the callback can tell whether currentTagId changed while the
            // request was out.
            val tagId = currentTagId
            comicApiService.getComicsByTag(
                tagId = tagId,
                page = currentTagPage,
                size = PAGE_SIZE,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        // The check compares with currentTagId; the early return sits inside try,
                        // so finally still clears the loading flag.
                        try {
                            // 检查请求是否仍然有效（标签未被切换）
                            if (tagId != currentTagId) {
                                Log.d("MainActivity", "Load more cancelled: tag changed")
                                return@runOnUiThread
                            }
                            
                            val comicResponse = comicResponseList.firstOrNull()
                            val comicList = comicResponse?.comicList ?: emptyList()
                            comicList.let {
                                if (it.isNotEmpty()) {
                                    tagComicList.addAll(it)
                                    
                                    val adapter = tagComicRecyclerView.adapter
                                    if (adapter is ComicAdapter) {
                                        // tagComicList itself is passed here, whereas
                                        // showTagComicListView passes a copy.
                                        adapter.updateData(tagComicList)
                                    }
                                    
                                    currentTagPage++
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                        } finally {
                            isLoadingTagComics = false
                        }
                    }
                },
                onError = { e ->
                    runOnUiThread {
                        Log.e("MainActivity", "网络请求失败: ${e.message}", e)
                        // The failed page is not retried here; clearing the flag lets the next
                        // idle scroll at the bottom ask for it again.
                        isLoadingTagComics = false
                    }
                }
            )
        }
    }
    
    /**
     * 保存标签对应的漫画列表缓存
     */
    private fun saveTagComicList(tagId: String, comicList: List<Comic>) {
        // Stores the list as JSON under tag_comic_ followed by the tag id, overwriting the earlier
        // entry for that tag; failures are only logged.
        try {
            val key = "tag_comic_$tagId"
            val jsonString = Gson().toJson(comicList)
            Log.d("MainActivity", "保存缓存数据 - 键: $key, 漫画数量: ${comicList.size}, 数据长度: ${jsonString.length}")
            sharedPreferencesManager.setString(key, jsonString)
        } catch (e: Exception) {
            Log.e("MainActivity", "保存漫画列表失败: ${e.message}", e)
        }
    }
    
    /**
     * 加载标签对应的漫画列表缓存
     */
    private fun loadTagComicList(tagId: String): List<Comic>? {
        // Returns the cached list for tagId, or null when nothing is stored, the stored text is
        // empty or parsing throws. The TypeToken gives Gson the generic element type so entries
        // are built as Comic objects.
        try {
            val key = "tag_comic_$tagId"
            val jsonString = sharedPreferencesManager.getString(key, "")
            Log.d("MainActivity", "加载缓存数据 - 键: $key, 数据长度: ${jsonString.length}")
            if (jsonString.isNotEmpty()) {
                val comicType: Type = object : TypeToken<MutableList<Comic>>() {}.type
                val comicList = Gson().fromJson<List<Comic>>(jsonString, comicType)
                Log.d("MainActivity", "缓存数据加载成功 - 漫画数量: ${comicList.size}")
                return comicList
            } else {
                Log.d("MainActivity", "缓存数据为空")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "加载漫画列表失败: ${e.message}", e)
        }
        return null
    }
    

    
    /**
     * Plays a three-stage tip: a 400 ms overshooting drop-in from 80 % size and 20 px above, 300
     * ms accelerating 8 px further down, then the arrow flips and it rises 15 px over 400 ms while
     * fading and shrinking to 90 %. At the end it is hidden and reset to full alpha, scale and
     * offset, so the next run starts from a known state; a new call cancels the current animation
     * first.
     */
    private fun showRefreshTip() {
        // 确保在主线程执行UI更新
        runOnUiThread {
            // 取消之前可能存在的动画
            refreshTip.animate().cancel()
            
            // 先设置可见并设定动画初始状态
            refreshTip.visibility = View.VISIBLE
            refreshTip.alpha = 0f
            refreshTip.scaleX = 0.8f
            refreshTip.scaleY = 0.8f
            refreshTip.translationY = -20f
            
            // Looked up inside refreshTip, so refresh_text must be a descendant of refresh_tip in
            // the layout.
            val refreshText = refreshTip.findViewById<TextView>(R.id.refresh_text)
            refreshText.text = "↓ 内容已刷新"
            
            // 强制更新布局
            refreshTip.requestLayout()
            refreshTip.invalidate()
            
            // 下坠动画 - 更有弹性
            refreshTip.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(OvershootInterpolator(1.2f))  // 添加回弹效果
                .withEndAction {
                    // 短暂下移后上拉
                    refreshTip.animate()
                        .translationY(8f)
                        .setDuration(300)
                        .setInterpolator(AccelerateInterpolator())
                        .withEndAction {
                            // 切换箭头
                            refreshText.text = "↑ 内容已刷新"
                            
                            refreshTip.requestLayout()
                            refreshTip.invalidate()
                            
                            // 上拉动画 - 加速消失
                            refreshTip.animate()
                                .translationY(-15f)
                                .alpha(0f)
                                .scaleX(0.9f)
                                .scaleY(0.9f)
                                .setDuration(400)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .withEndAction {
                                    // 动画结束后恢复状态并隐藏
                                    refreshTip.visibility = View.GONE
                                    refreshTip.alpha = 1f
                                    refreshTip.scaleX = 1f
                                    refreshTip.scaleY = 1f
                                    refreshTip.translationY = 0f
                                    refreshText.text = "↓ 内容已刷新"
                                }
                                .start()
                        }
                        .start()
                }
                .start()
        }
    }
    
    /**
     * Same as showLatestComicList for the hot grid; the shared lastClickTime means a tap on either
     * grid blocks taps on both for 500 ms.
     */
    private fun showHotComicList(hotComicList: List<Comic>) {
        val adapter = ComicAdapter(hotComicList.toMutableList()) { comic ->
            // 处理点击事件
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime > CLICK_DELAY) {
                // 跳转到漫画详情页面，传递漫画基本信息
                val intent = Intent(this, ComicDetailActivity::class.java).apply {
                    putExtra("comic_id", comic.id)
                    putExtra("comic_name", comic.name)
                    putExtra("comic_cover", comic.coverImage)
                }
                startActivity(intent)
                lastClickTime = currentTime
            }
        }
        hotRecyclerView.adapter = adapter
        hotRecyclerView.visibility = View.VISIBLE
    }
    
    /**
     * Connects BannerAdapter to the shared bannerList, tracks page changes and starts the
     * auto-advance timer. bannerList is empty at this point, so no dots exist until
     * fetchBannerData fills it.
     */
    private fun initBanner() {
        bannerAdapter = BannerAdapter(bannerList) { banner ->
            onBannerClick(banner)
        }
        bannerViewPager.adapter = bannerAdapter

        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentBannerPosition = position
                updateBannerIndicator(position)
            }
        })
        
        createBannerIndicator()
        startBannerTimer()
    }
    
    /**
     * Replaces bannerList with the server banners; an empty answer, a parse exception or a request
     * error all fall back to addDefaultBanners. Both paths rebuild the dots and mark dot 0.
     */
    private fun fetchBannerData() {
        comicApiService.getBanners(
            onSuccess = { bannerResponse ->
                runOnUiThread {
                    try {
                        val banners = bannerResponse.banners
                        if (banners.isNotEmpty()) {
                            bannerList.clear()
                            bannerList.addAll(banners)
                            bannerAdapter.notifyDataSetChanged()
                            createBannerIndicator()
                            updateBannerIndicator(0)
                        } else {
                            // 如果API返回为空，添加默认轮播图
                            addDefaultBanners()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "轮播图数据解析错\ufffd? ${e.message}", e)
                        // 如果解析失败，添加默认轮播图
                        addDefaultBanners()
                    }
                }
            },
            onError = { e: Exception ->
                runOnUiThread {
                    Log.e("MainActivity", "获取轮播图失\ufffd? ${e.message}", e)
                    // 如果API请求失败，添加默认轮播图
                    addDefaultBanners()
                }
            }
        )
    }
    
    /**
     * Fills bannerList with three fixed banners, then refreshes the adapter and dots the same way
     * a server answer does.
     */
    private fun addDefaultBanners() {
        bannerList.clear()
        bannerList.add(Banner("1", "热门漫画推荐", "", "https://cdn.example/static/images/banner1.jpg"))
        bannerList.add(Banner("2", "新漫画上线", "", "https://cdn.example/static/images/banner2.jpg"))
        bannerList.add(Banner("3", "限时优惠活动", "", "https://cdn.example/static/images/banner3.jpg"))
        bannerAdapter.notifyDataSetChanged()
        createBannerIndicator()
        updateBannerIndicator(0)
    }
    
    /**
     * Creates one 8 × 8 pixel dot per banner with 4 pixels on either side, the first drawn
     * selected; it must run again whenever bannerList changes size.
     */
    private fun createBannerIndicator() {
        bannerIndicator.removeAllViews()
        val count = bannerList.size
        for (i in 0 until count) {
            val indicator = View(this)
            val params = LinearLayout.LayoutParams(8, 8)
            params.setMargins(4, 0, 4, 0)
            indicator.layoutParams = params
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.indicator_selected)
            } else {
                indicator.setBackgroundResource(R.drawable.indicator_unselected)
            }
            bannerIndicator.addView(indicator)
        }
    }
    
    /**
     * Marks the dot at position as selected and the others unselected; a position past the last
     * dot selects none.
     */
    private fun updateBannerIndicator(position: Int) {
        val count = bannerIndicator.childCount
        for (i in 0 until count) {
            val indicator = bannerIndicator.getChildAt(i)
            if (i == position) {
                indicator.setBackgroundResource(R.drawable.indicator_selected)
            } else {
                indicator.setBackgroundResource(R.drawable.indicator_unselected)
            }
        }
    }
    
    /**
     * Advances the banner every 3000 ms, the first time 3000 ms after the call. The previous timer
     * is stopped first so a second call does not leave two timers stepping the pager.
     */
    private fun startBannerTimer() {
        stopBannerTimer()
        bannerTimer = Timer()
        bannerTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so the page change is posted to the UI
                // thread. Example with three banners: 0, 1, 2, then back to 0; with none, the
                // position resets to 0.
                runOnUiThread {
                    currentBannerPosition++
                    if (currentBannerPosition >= bannerList.size) {
                        currentBannerPosition = 0
                    }
                    bannerViewPager.currentItem = currentBannerPosition
                }
            }
        }, 3000, 3000)
    }
    
    private fun stopBannerTimer() {
        // Timer.cancel stops later runs; a task already executing still finishes its current run.
        bannerTimer?.cancel()
        bannerTimer = null
    }
    
    private fun onBannerClick(banner: Banner) {
        // linkUrl, when non-empty, is used as the comic id, else the banner id; the tap is ignored
        // only when both are empty.
        val comicId = if (banner.linkUrl.isNotEmpty()) banner.linkUrl else banner.id
        if (comicId.isNotEmpty()) {
            val intent = Intent(this, ComicDetailActivity::class.java).apply {
                putExtra("comic_id", comicId)
                putExtra("comic_name", banner.title)
                putExtra("comic_cover", banner.imageUrl)
            }
            startActivity(intent)
        }
    }
    
    /**
     * 应用更新检测
     */
    private fun checkAppUpdate() {
        // 获取当前版本号
        val currentVersion: String = getCurrentVersion()
        
        // Compares the installed versionName with the server's version and shows the dialog only
        // when the server's is higher; a missing data block, an exception or a request error shows
        // nothing.
        comicApiService.checkAppUpdate(
            onSuccess = { appUpdateInfo ->
                runOnUiThread {
                    try {
                        val updateData = appUpdateInfo.data
                        if (updateData != null && isNewVersionAvailable(currentVersion, updateData.version)) {
                            // 如果有新版本，显示更新提示
                            showUpdateDialog(updateData)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析应用更新信息失败: ${e.message}", e)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Log.e("MainActivity", "检查应用更新失\ufffd? ${e.message}", e)
                }
            }
        )
    }
    
    /**
     * 获取服务器公告，本次应用会话内首页只显示一次
     */
    private fun checkAnnouncement() {
        // The flag is tested before the request and again in the callback, and set before the
        // dialog shows, so at most one announcement appears per process even if two requests
        // overlap. Only the first entry is shown, and not while this activity is finishing.
        if (isAnnouncementShownInSession) return
        comicApiService.getAnnouncement(
            onSuccess = { announcements ->
                runOnUiThread {
                    val announcement = announcements.firstOrNull()
                    if (announcement != null && !isAnnouncementShownInSession && !isFinishing) {
                        isAnnouncementShownInSession = true
                        AlertDialog.Builder(this)
                            .setTitle(announcement.title)
                            .setMessage(announcement.content)
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Log.e("MainActivity", "获取公告失败: ${e.message}", e)
                }
            }
        )
    }
    
    /**
     * 获取当前版本
     * @return 当前版本号
     */
    private fun getCurrentVersion(): String {
        // Falls back to 1.0.0 when versionName is null or the lookup throws.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            Log.e("MainActivity", "获取当前版本号失\ufffd? ${e.message}", e)
            "1.0.0"
        }
    }
    
    /**
     * 比较版本号是否需要更新
     * @param currentVersion 当前版本
     * @param latestVersion 最新版本
     * @return 是否有新版本
     */
    private fun isNewVersionAvailable(currentVersion: String, latestVersion: String): Boolean {
        // Compares dot-separated integer parts left to right, padding the shorter version with
        // zeros. Examples: current 1.2 against latest 1.10.0 gives true at the second part since
        // 10 > 2; 1.0 against 1.0.0 gives false as every part matches. A part that is not a plain
        // integer throws, and the result is false.
        return try {
            val currentParts = currentVersion.split(".").map { Integer.parseInt(it) }
            val latestParts = latestVersion.split(".").map { Integer.parseInt(it) }
            
            val maxLength = maxOf(currentParts.size, latestParts.size)
            
            for (i in 0 until maxLength) {
                val currentPart = if (i < currentParts.size) currentParts[i] else 0
                val latestPart = if (i < latestParts.size) latestParts[i] else 0
                
                if (latestPart > currentPart) {
                    return true // 新版本
                } else if (latestPart < currentPart) {
                    return false // 当前版本更高
                }
            }
            
            false // 版本相同
        } catch (e: Exception) {
            Log.e("MainActivity", "比较版本号失\ufffd? ${e.message}", e)
            false // 解析失败，默认不更新
        }
    }
    
    /**
     * 显示更新对话框
     * @param updateData 更新数据
     */
    private fun showUpdateDialog(updateData: UpdateData) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("发现新版\ufffd?${updateData.version}")
        // With force_update the dialog cannot be closed by Back or an outside tap and gets no 稍后再说
        // button.
        builder.setMessage(updateData.update_content)
        
        // 设置是否可以取消对话框
        builder.setCancelable(!updateData.force_update)
        
        // 设置更新按钮
        builder.setPositiveButton("立即更新") { dialog, which ->
            // 跳转到下载页面或应用商店
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateData.download_url))
            // 立即更新 hands download_url to ACTION_VIEW, letting the system choose the app that opens
            // it.
            startActivity(intent)
        }
        
        // 如果不是强制更新，添加取消按钮
        if (!updateData.force_update) {
            builder.setNegativeButton("稍后再说") { dialog, which ->
                dialog.dismiss()
            }
        }
        
        builder.show()
    }
    
    /**
     * 重写dispatchTouchEvent方法来拦截触摸事件
     * 可以在根视图级别拦截触摸事件
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 记录触摸事件的坐标
        when (ev.action) {
            // The event is handed to super at the end in every case, so child views keep their own
            // scrolling and taps; the swipe is read from the down and up points in addition to
            // that.
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                Log.d("MainActivity", "ACTION_DOWN - startX: $startX, startY: $startY")
            }
            // On lift the swipe is evaluated only if both ends lie below the category navigation;
            // a gesture that also scrolled a child view still counts.
            MotionEvent.ACTION_UP -> {
                endX = ev.x
                endY = ev.y
                Log.d("MainActivity", "ACTION_UP - endX: $endX, endY: $endY")
                
                // 检查触摸区域是否在允许的区域内
                if (isTouchInAllowedArea()) {
                    // 在手势结束时处理手势逻辑
                    handleSwipeGesture()
                } else {
                    Log.d("MainActivity", "Touch event outside allowed area, skipping swipe gesture")
                }
            }
        }
        
        // 调用父类的dispatchTouchEvent，确保正常的事件传递
        return super.dispatchTouchEvent(ev)
    }
    
    /**
     * 检查触摸区域是否在允许的区域内
     */
    private fun isTouchInAllowedArea(): Boolean {
        // 获取分类导航的位置和尺寸
        val navigationLocation = IntArray(2)
        // Allows a swipe only when both startY and endY are strictly below categoryNavigation's
        // bottom edge. Example: a bar at top 300 with height 120 ends at 420, so a gesture from y
        // 500 to 510 counts and one starting at 400 does not.
        categoryNavigation.getLocationOnScreen(navigationLocation)
        
        val navigationTop = navigationLocation[1]
        val navigationHeight = categoryNavigation.height
        val navigationBottom = navigationTop + navigationHeight
        
        Log.d("MainActivity", "Category navigation area - top: $navigationTop, bottom: $navigationBottom")
        Log.d("MainActivity", "Touch startY: $startY, endY: $endY")
        
        val isStartInAllowedArea = startY > navigationBottom // 开始位置在分类导航下方
        val isEndInAllowedArea = endY > navigationBottom // 结束位置在分类导航下方
        
        Log.d("MainActivity", "isStartInAllowedArea: $isStartInAllowedArea, isEndInAllowedArea: $isEndInAllowedArea")
        
        // 只有开始和结束位置都在允许区域内，才处理手势
        return isStartInAllowedArea && isEndInAllowedArea
    }
    
    /**
     * 处理滑动手势
     */
    private fun handleSwipeGesture() {
        // Switches tags only for a mostly horizontal move: more than 50 px sideways and at most
        // 100 px vertically. Example: dx −120 with dy 30 moves to the next tag; dx 80 with dy 150
        // is ignored. A rightward move goes back one tag, a leftward move forward one.
        val horizontalSwipeDistance = endX - startX
        val verticalSwipeDistance = endY - startY
        
        Log.d("MainActivity", "handleSwipeGesture - horizontalSwipeDistance: $horizontalSwipeDistance, verticalSwipeDistance: $verticalSwipeDistance")
        Log.d("MainActivity", "SWIPE_THRESHOLD: $SWIPE_THRESHOLD, VERTICAL_SCROLL_THRESHOLD: $VERTICAL_SCROLL_THRESHOLD")
        Log.d("MainActivity", "Math.abs(horizontalSwipeDistance): ${Math.abs(horizontalSwipeDistance)}, Math.abs(verticalSwipeDistance): ${Math.abs(verticalSwipeDistance)}")
        
        val isHorizontalSwipe = Math.abs(horizontalSwipeDistance) > SWIPE_THRESHOLD
        val isVerticalSwipe = Math.abs(verticalSwipeDistance) > VERTICAL_SCROLL_THRESHOLD
        
        Log.d("MainActivity", "isHorizontalSwipe: $isHorizontalSwipe, isVerticalSwipe: $isVerticalSwipe")
        
        if (isHorizontalSwipe && !isVerticalSwipe) {
            if (horizontalSwipeDistance > 0) {
                Log.d("MainActivity", "向右滑动，切换到上一个标签")
                switchToPreviousTag()
            } else if (horizontalSwipeDistance < 0) {
                Log.d("MainActivity", "向左滑动，切换到下一个标签")
                switchToNextTag()
            }
        }
    }
    
    /**
     * Steps one tag left when there is one; handleTagClick, reached through selectTagAtIndex, then
     * sets currentTagIndex again to the same value.
     */
    private fun switchToPreviousTag() {
        if (currentTagIndex > 0) {
            currentTagIndex--
            selectTagAtIndex(currentTagIndex)
        }
    }
    
    private fun switchToNextTag() {
        // Steps one tag right while another exists; with only 精选 in the strip nothing happens.
        if (currentTagIndex < tagsContainer.childCount - 1) {
            currentTagIndex++
            selectTagAtIndex(currentTagIndex)
        }
    }
}
