/*
 * Runs a keyword comic search and shows the hits in a three-column grid. The search button and the
 * keyboard's search action both call searchComics, which sends the trimmed, non-blank keyword to
 * ComicApiService and replaces the grid's contents with each result. Tapping a cell opens
 * ComicDetailActivity with that comic's id, name and cover as extras.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.ToastManager

/**
 * 按关键字搜索漫画，点击结果打开漫画详情
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var searchEditText: EditText
    private lateinit var comicAdapter: ComicAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        supportActionBar?.hide()

        comicApiService = ComicApiService()

        searchEditText = findViewById(R.id.search_edit_text)
        val resultsRecyclerView: RecyclerView = findViewById(R.id.search_results_recycler_view)

        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            val intent = Intent(this, ComicDetailActivity::class.java).apply {
                putExtra("comic_id", comic.id)
                putExtra("comic_name", comic.name)
                putExtra("comic_cover", comic.coverImage)
            }
            startActivity(intent)
        }
        resultsRecyclerView.layoutManager = GridLayoutManager(this, 3)
        resultsRecyclerView.adapter = comicAdapter

        findViewById<Button>(R.id.search_button).setOnClickListener {
            searchComics()
        }
        // Returning true only for the search action marks it handled; other editor actions keep
        // their default handling.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) searchComics()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun searchComics() {
        val keyword = searchEditText.text.toString().trim()
        // 空白关键字不发请求
        if (keyword.isEmpty()) {
            return
        }

        // Overlapping searches are not cancelled, so the grid shows whichever response arrives
        // last. Both callbacks use runOnUiThread because the adapter and toasts must be used on
        // the main thread.
        comicApiService.searchComics(keyword,
            onSuccess = { comicResponses ->
                runOnUiThread {
                    // Each list callback delivers one ComicResponse, so flatMap only unwraps it; a
                    // search with no hits still clears the old results before the toast.
                    val comics = comicResponses.flatMap { it.comicList }
                    comicAdapter.updateData(comics)
                    if (comics.isEmpty()) {
                        ToastManager.showToast(this, "没有找到相关漫画", Toast.LENGTH_SHORT)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("SearchActivity", "搜索漫画失败: ${error.message}", error)
                    ToastManager.showToast(this, "搜索失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }
}
