/*
 * Shows one of seven comic rankings at a time, chosen from a row of buttons built in code from
 * rankingTitles. loadRanking records the chosen index in currentRanking, disables that tab's
 * button, shows the progress bar and calls the matching ComicApiService method. Each callback
 * captures its own index and compares it with currentRanking before touching the views, so only
 * the reply for the latest selected ranking is displayed. Tapping a comic opens
 * ComicDetailActivity with its id, name and cover.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.ToastManager

/**
 * 排行榜：总榜、日榜、周榜、完结榜、连载榜、收藏榜、月票榜，一次显示一个
 */
class RankingActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var loadingProgress: ProgressBar
    private lateinit var comicAdapter: ComicAdapter
    private val tabButtons = mutableListOf<Button>()
    /**
     * Index into rankingTitles of the ranking last requested. Replies for any other index are
     * ignored.
     */
    private var currentRanking = 0

    /**
     * Order matters: each title's position is the index that loadRanking maps to a service call,
     * for example 3 is 完结榜 and getCompletedRanking.
     */
    private val rankingTitles = listOf("总榜", "日榜", "周榜", "完结榜", "连载榜", "收藏榜", "月票榜")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)

        supportActionBar?.hide()

        comicApiService = ComicApiService()

        loadingProgress = findViewById(R.id.loading_progress)
        val rankingRecyclerView: RecyclerView = findViewById(R.id.ranking_recycler_view)
        val tabsContainer: LinearLayout = findViewById(R.id.ranking_tabs)

        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            val intent = Intent(this, ComicDetailActivity::class.java).apply {
                putExtra("comic_id", comic.id)
                putExtra("comic_name", comic.name)
                putExtra("comic_cover", comic.coverImage)
            }
            startActivity(intent)
        }
        rankingRecyclerView.layoutManager = LinearLayoutManager(this)
        rankingRecyclerView.adapter = comicAdapter

        // Buttons are added to tabButtons in title order, so button i belongs to ranking i.
        rankingTitles.forEachIndexed { index, title ->
            val button = Button(this)
            button.text = title
            button.setOnClickListener { loadRanking(index) }
            tabsContainer.addView(button)
            tabButtons.add(button)
        }

        loadRanking(0)
    }

    private fun loadRanking(index: Int) {
        currentRanking = index
        // 选中的榜单按钮不可再点
        tabButtons.forEachIndexed { i, button -> button.isEnabled = i != index }
        loadingProgress.visibility = View.VISIBLE

        val onSuccess: (List<ComicResponse>) -> Unit = { comicResponses ->
            runOnUiThread {
                // 切换过榜单后，旧请求的结果丢弃
                if (currentRanking == index) {
                    loadingProgress.visibility = View.GONE
                    // Each response carries its own comic list, and flatMap joins them in response
                    // order: two responses of 10 and 5 comics show 15 rows.
                    comicAdapter.updateData(comicResponses.flatMap { it.comicList })
                }
            }
        }
        val onError: (Exception) -> Unit = { error ->
            runOnUiThread {
                if (currentRanking == index) {
                    loadingProgress.visibility = View.GONE
                    // On failure the previous ranking's rows are cleared, so they are not shown
                    // under the newly selected tab.
                    comicAdapter.clear()
                    Log.e("RankingActivity", "获取${rankingTitles[index]}失败: ${error.message}", error)
                    ToastManager.showToast(this, "获取排行榜失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        }

        // Any index outside 0 to 5 reaches the else branch. With seven titles that is only 6, the
        // monthly ticket ranking.
        when (index) {
            0 -> comicApiService.getTotalRanking(onSuccess = onSuccess, onError = onError)
            1 -> comicApiService.getDailyRanking(onSuccess = onSuccess, onError = onError)
            2 -> comicApiService.getWeeklyRanking(onSuccess = onSuccess, onError = onError)
            3 -> comicApiService.getCompletedRanking(onSuccess = onSuccess, onError = onError)
            4 -> comicApiService.getSerialRanking(onSuccess = onSuccess, onError = onError)
            5 -> comicApiService.getFavoritesRanking(onSuccess = onSuccess, onError = onError)
            else -> comicApiService.getMonthlyTicketRanking(onSuccess = onSuccess, onError = onError)
        }
    }
}
