/*
 * Lists comics in a three-column grid, fetching twelve per page from ComicApiService and adding
 * further pages when the user scrolls to the bottom. The region tabs start with only "全部" and are
 * rebuilt when the category request returns, which also fills the name-to-id map used for
 * per-category requests. A tap on either tab row resets paging and calls loadComics, whose
 * callbacks move to the UI thread and are ignored if filterVersion has changed since the request
 * went out. isLoading, currentPage and hasMore are shared by the scroll listener, the retry button
 * and those callbacks, and decide which of the loading, error, empty and load-more views is
 * visible.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.FilterTabAdapter
import com.example.myapplication.network.ComicApiService

class CategoryActivity : AppCompatActivity() {
    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var regionFilterTabs: RecyclerView
    private lateinit var statusFilterTabs: RecyclerView
    private lateinit var comicListRecyclerView: RecyclerView
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var loadMoreView: View
    private lateinit var retryButton: TextView

    private lateinit var comicAdapter: ComicAdapter
    private lateinit var regionTabAdapter: FilterTabAdapter
    private lateinit var statusTabAdapter: FilterTabAdapter

    private lateinit var comicApiService: ComicApiService
    private var isLoading = false
    /**
     * Next page to request. A value of 1 means the next result replaces the grid and the
     * full-screen loader is used. It advances only after a non-empty page arrives.
     */
    private var currentPage = 1
    /**
     * Cleared once a page returns fewer than 12 items, after which the scroll listener stops
     * asking for more.
     */
    private var hasMore = true
    // Raised on each filter change, so a callback of an earlier filter's request is dropped.
    private var filterVersion = 0

    /**
     * This same list object is passed to regionTabAdapter and later refilled in place by
     * loadComicCategories, then handed to updateTabs.
     */
    private var regionTabs: MutableList<String> = mutableListOf("全部")
    private val statusTabs = listOf("全部", "连载中", "已完结")

    /**
     * Maps a category name shown as a region tab to the id sent to getComicListByCategory. It
     * stays empty until categories load.
     */
    private val categoryIdMap: MutableMap<String, String> = mutableMapOf()

    private var selectedRegion = "全部"
    private var selectedStatus = "全部"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        supportActionBar?.hide()

        initUI()
        initAdapters()
        // Must exist before loadComicCategories and loadComics, which both use it. Neither request
        // waits for the other, so the first list load may go out before the category tabs arrive.
        comicApiService = ComicApiService()
        loadComicCategories()
        setListeners()
        loadComics()
    }

    private fun initUI() {
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.category_title)
        regionFilterTabs = findViewById(R.id.region_filter_tabs)
        statusFilterTabs = findViewById(R.id.status_filter_tabs)
        comicListRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingView = findViewById(R.id.loading_view)
        errorView = findViewById(R.id.error_view)
        emptyView = findViewById(R.id.empty_view)
        loadMoreView = findViewById(R.id.load_more_view)
        retryButton = findViewById(R.id.retry_button)

        titleTextView.text = "漫画分类"
    }

    private fun initAdapters() {
        // Each tap stores the chosen tab text and restarts the list from page 1.
        statusTabAdapter = FilterTabAdapter(statusTabs, selectedStatus) { status ->
            selectedStatus = status
            resetAndLoadComics()
        }
        statusFilterTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        statusFilterTabs.adapter = statusTabAdapter


        regionTabAdapter = FilterTabAdapter(regionTabs, selectedRegion) { region ->
            selectedRegion = region
            resetAndLoadComics()
        }
        regionFilterTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        regionFilterTabs.adapter = regionTabAdapter

        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            val intent = Intent(this, ComicDetailActivity::class.java)
            intent.putExtra("comic_id", comic.id)
            startActivity(intent)
        }
        // With pages of 12 items, each full page fills four rows of three.
        comicListRecyclerView.layoutManager = GridLayoutManager(this, 3)
        comicListRecyclerView.adapter = comicAdapter
    }

    private fun loadComicCategories() {

        comicApiService.getComicCategories(
            onSuccess = { categoriesResponse ->
                runOnUiThread {
                    // Only a response with code 1 and at least one category replaces the tabs.
                    // Otherwise the current tabs, initially just "全部", stay as they are.
                    if (categoriesResponse.code == 1 && categoriesResponse.categories.isNotEmpty()) {
                        regionTabs.clear()
                        regionTabs.add("全部") // 保留"全部"选项

                        categoryIdMap.clear()

                        categoriesResponse.categories.forEach { category ->
                            regionTabs.add(category.name)
                            // A repeated name would add a second tab, but the map keeps only the
                            // id of the last one.
                            categoryIdMap[category.name] = category.id
                        }

                        regionTabAdapter.updateTabs(regionTabs)
                    } else {
                        // 如果未获取到数据，使用默认分类
                        Log.w("CategoryActivity", "未获取到漫画分类数据，使用默认分类")
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Log.e("CategoryActivity", "加载漫画分类失败: ${e.message}", e)
                }
            }
        )
    }

    private fun setListeners() {
        backButton.setOnClickListener {
            finish()
        }

        retryButton.setOnClickListener {
            // Retries the current page. After a failed first page, currentPage is still 1, so the
            // full-screen loader shows again.
            loadComics()
        }
        
        comicListRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                
                // canScrollVertically(1) returning false means the grid cannot move further down.
                // Checking only when scrolling comes to rest triggers one load per stop at the
                // bottom.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!isLoading && hasMore) {
                        loadMoreComics()
                    }
                }
            }
        })
    }

    /**
     * Page and hasMore are reset before loadComics, so it takes the page-1 path with the
     * full-screen loading view. A request still in flight belongs to the old filter: its result
     * is dropped and the new filter's request goes out at once.
     */
    private fun resetAndLoadComics() {
        currentPage = 1
        hasMore = true
        comicAdapter.clear()
        filterVersion++
        isLoading = false
        loadComics()
    }

    private fun loadComics() {
        // isLoading is set before the request and cleared first thing in every callback of the
        // current filter, so only one request of a filter runs at a time.
        if (isLoading) return
        
        // For example, a tab tap sets currentPage to 1, so the grid is hidden behind loadingView.
        // A scroll load of page 3 keeps the grid visible and shows only loadMoreView.
        if (currentPage == 1) {
            showLoading()
            hideLoadMore()
        } else {
            hideLoading()
            showLoadMore()
        }
        
        isLoading = true
        // Captured once per request and compared in every callback. After one tab change, a late
        // reply carrying version 0 meets filterVersion 1 and returns early, leaving isLoading and
        // the views to the newer request.
        val version = filterVersion
        
        // "全部" requests all comics. Any other region is looked up by name in categoryIdMap.
        if (selectedRegion == "全部") {
            comicApiService.getAllComicList(
                page = currentPage,
                size = 12,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        if (version != filterVersion) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        
                        try {
                            // Only the first element of the returned list is read. A null response
                            // or an empty list counts as no comics.
                            val response = comicResponseList.firstOrNull()
                            val comicList = response?.comicList ?: emptyList()
                            
                            // On page 1 this shows the empty view. On later pages it only hides
                            // the footer and leaves currentPage and hasMore unchanged, so the next
                            // scroll to the bottom asks for the same page again.
                            if (comicList.isEmpty()) {
                                if (currentPage == 1) {
                                    showEmpty()
                                } else {
                                    showNoMore()
                                }
                                return@runOnUiThread
                            }
                            
                            if (currentPage == 1) {
                                comicAdapter.updateData(comicList)
                            } else {
                                comicAdapter.addData(comicList)
                            }
                            
                            // For example, a page of 7 items sets hasMore to false and scrolling
                            // stops loading. A full page of 12 keeps it true, and the next call
                            // requests the following page.
                            if (comicList.size < 12) {
                                hasMore = false
                            }
                            
                            // Advanced only after the data is shown, so a page that failed is
                            // requested again on the next load.
                            currentPage++
                        } catch (e: Exception) {
                            // A failure after items are on screen leaves the grid visible. Only an
                            // empty grid switches to the error view.
                            if (comicAdapter.itemCount == 0) {
                                showError()
                            }
                        }
                    }
                },
                onError = { e ->
                    runOnUiThread {
                        if (version != filterVersion) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        
                        // The error view only replaces an empty grid. A failed later page just
                        // hides the footer, and the page can be requested again by scrolling.
                        if (comicAdapter.itemCount == 0) {
                            showError()
                        }
                    }
                }
            )
        } else {
            // A name missing from the map, for example before categories have loaded, falls back
            // to id "1".
            val categoryId = categoryIdMap[selectedRegion] ?: "1"
            
            // The callbacks follow exactly the same rules as the all-comics branch above. Only the
            // request made differs.
            comicApiService.getComicListByCategory(
                categoryId = categoryId,
                page = currentPage,
                size = 12,
                onSuccess = { comicResponseList ->
                    runOnUiThread {
                        if (version != filterVersion) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        
                        try {
                            val response = comicResponseList.firstOrNull()
                            val comicList = response?.comicList ?: emptyList()
                            
                            if (comicList.isEmpty()) {
                                if (currentPage == 1) {
                                    showEmpty()
                                } else {
                                    showNoMore()
                                }
                                return@runOnUiThread
                            }
                            
                            if (currentPage == 1) {
                                comicAdapter.updateData(comicList)
                            } else {
                                comicAdapter.addData(comicList)
                            }
                            
                            if (comicList.size < 12) {
                                hasMore = false
                            }
                            
                            currentPage++
                        } catch (e: Exception) {
                            if (comicAdapter.itemCount == 0) {
                                showError()
                            }
                        }
                    }
                },
                onError = { e ->
                    runOnUiThread {
                        if (version != filterVersion) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        
                        if (comicAdapter.itemCount == 0) {
                            showError()
                        }
                    }
                }
            )
        }
    }

    private fun loadMoreComics() {
        // Repeats the scroll listener's check. loadComics shows the footer again for pages above
        // 1, but on page 1 replaces it with the full-screen loader.
        if (isLoading || !hasMore) return
        
        showLoadMore()
        loadComics()
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        emptyView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }

    private fun hideLoading() {
        loadingView.visibility = View.GONE
        // Also brings back the grid that showLoading hid. Error and empty views are left
        // unchanged.
        comicListRecyclerView.visibility = View.VISIBLE
    }

    private fun showError() {
        errorView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        emptyView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }

    private fun showEmpty() {
        emptyView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }

    private fun showLoadMore() {
        loadMoreView.visibility = View.VISIBLE
    }

    private fun hideLoadMore() {
        loadMoreView.visibility = View.GONE
    }

    /**
     * Only hides the footer. No separate end-of-list indicator is shown.
     */
    private fun showNoMore() {
        hideLoadMore()
    }
}
