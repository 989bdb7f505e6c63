/*
 * Shows a full-screen, bottom-anchored dialog that lets the user search comics by keyword and pick
 * one. onCreate styles the window, binds the views, wires the RecyclerView to comicList and
 * attaches the button listeners, in that order, because each step uses fields set by the step
 * before. A search shows the spinner, calls ComicApiService and posts the result to the main
 * thread. There the comic lists of all returned responses are flattened into comicList. Picking a
 * row calls onComicSelected with that comic and then dismisses the dialog.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService

class ComicSelectionDialog(
    context: Context,
    private val onComicSelected: (Comic) -> Unit
) : Dialog(context) {

    private lateinit var btnClose: Button
    private lateinit var etSearchComic: EditText
    private lateinit var btnSearch: Button
    private lateinit var rvComicList: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var comicApiService: ComicApiService
    private lateinit var comicAdapter: ComicAdapter
    /**
     * Passed to ComicAdapter at construction and mutated in place rather than reassigned, so the
     * object the adapter was given is the one refilled after each search.
     */
    private var comicList: MutableList<Comic> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_comic)

        // 设置对话框样式
        window?.apply {
            // Removes the default dialog background drawable; the window then fills the screen and
            // is anchored to the bottom edge.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.BOTTOM) // 置于底部，占满屏幕
            attributes?.windowAnimations = R.style.DialogBottomAnimation // 自定义进入/离开动画
        }

        // 初始化API服务
        comicApiService = ComicApiService()

        // 初始化视图
        initViews()
        initRecyclerView()
        setListeners()
    }

    private fun initViews() {
        btnClose = findViewById(R.id.btn_close)
        etSearchComic = findViewById(R.id.et_search_comic)
        btnSearch = findViewById(R.id.btn_search)
        rvComicList = findViewById(R.id.rv_comic_list)
        loadingProgress = findViewById(R.id.loading_progress)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun initRecyclerView() {
        // Selection reports the comic before dismissing, so the callback runs while the dialog is
        // still showing.
        comicAdapter = ComicAdapter(comicList) { comic ->
            onComicSelected(comic)
            dismiss()
        }
        rvComicList.layoutManager = LinearLayoutManager(context)
        rvComicList.adapter = comicAdapter
    }

    private fun setListeners() {
        // 关闭按钮点击事件
        btnClose.setOnClickListener {
            dismiss()
        }

        // 搜索按钮点击事件
        btnSearch.setOnClickListener {
            searchComics()
        }
    }

    /**
     * Both callbacks are posted to the main looper so views are only touched on the main thread,
     * whichever thread invokes them. On failure the dialog just shows the empty state; the error
     * message goes to the log, not to the user.
     */
    private fun searchComics() {
        val query = etSearchComic.text.toString().trim()
        // A blank or whitespace-only query returns silently, with no loading state and no request.
        if (query.isEmpty()) {
            return
        }

        // 显示加载状态
        showLoading()

        // 调用API搜索漫画
        comicApiService.searchComics(query,
            onSuccess = { comicResponses ->
                Handler(Looper.getMainLooper()).post {
                    // 隐藏加载状态
                    hideLoading()

                    // 更新漫画列表 - 从ComicResponse列表中收集所有booklist
                    comicList.clear()
                    // Responses from one search are flattened, for example two responses holding 3
                    // and 2 comics give 5 rows; earlier results were discarded by the clear above.
                    val allComics = mutableListOf<Comic>()
                    comicResponses.forEach { comicResponse ->
                        allComics.addAll(comicResponse.comicList)
                    }
                    comicList.addAll(allComics)
                    // A full rebind is requested because the whole list content was replaced.
                    comicAdapter.notifyDataSetChanged()

                    // 显示空状态
                    if (allComics.isEmpty()) {
                        // Shown when every response came back with an empty comic list, or when
                        // there were no responses at all.
                        showEmptyState()
                    } else {
                        hideEmptyState()
                    }
                }
            },
            onError = { error ->
                Handler(Looper.getMainLooper()).post {
                    // 隐藏加载状态
                    hideLoading()

                    // 显示错误状态
                    showEmptyState()

                    // 显示错误信息
                    Log.e("ComicSelectionDialog", "搜索漫画失败: ${error.message}")
                }
            }
        )
    }

    /**
     * Hides both the list and the empty view so only the spinner shows while a request is pending.
     */
    private fun showLoading() {
        loadingProgress.visibility = View.VISIBLE
        rvComicList.visibility = View.GONE
        tvEmpty.visibility = View.GONE
    }

    /**
     * Leaves the list and the empty view hidden; callers follow with showEmptyState or
     * hideEmptyState to choose which one appears.
     */
    private fun hideLoading() {
        loadingProgress.visibility = View.GONE
    }

    private fun showEmptyState() {
        tvEmpty.visibility = View.VISIBLE
        rvComicList.visibility = View.GONE
    }

    private fun hideEmptyState() {
        tvEmpty.visibility = View.GONE
        rvComicList.visibility = View.VISIBLE
    }

}
