/*
 * Shows the signed-in user's comic reading history as a list, and opens the chapter reader when an
 * entry is tapped. onCreate builds the services, binds the views with an empty adapter, wires the
 * back button and then starts one request. The result arrives through callbacks that either swap
 * in an adapter holding the returned items or switch to the empty-state layout. In each callback
 * outcome the RecyclerView and llEmptyState are set as a pair, one visible and the other gone.
 * Failures are caught per step and logged, and most also show a toast.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.myapplication.adapter.ReadingHistoryAdapter
import com.example.myapplication.model.ReadingHistoryItem
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

/**
 * 阅读历史Activity
 * 显示用户的阅读历史记录
 */
class ReadingHistoryActivity : AppCompatActivity() {
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    private lateinit var ivBack: ImageView
    private lateinit var rvReadingHistory: RecyclerView
    private lateinit var llEmptyState: LinearLayout
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ReadingHistoryActivity", "onCreate called")
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_reading_history)
        
        // A failure anywhere during setup is logged and shown, and the screen closes instead of
        // staying half built.
        try {
            // 初始化网络服务
            comicApiService = ComicApiService()
            sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
            
            // 初始化组件
            initComponents()
            // Order matters: initComponents assigns the lateinit views that setupClickListeners
            // and the load callbacks touch later.
            setupClickListeners()
            loadReadingHistoryData()
            
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "onCreate failed: ${e.message}", e)
            ToastManager.showToast(this, "初始化失败: ${e.message}", Toast.LENGTH_SHORT)
            finish()
        }
    }
    
    /**
     * 初始化组件
     */
    private fun initComponents() {
        Log.d("ReadingHistoryActivity", "initComponents called")
        
        try {
            // 初始化UI组件
            ivBack = findViewById(R.id.iv_back)
            rvReadingHistory = findViewById(R.id.rv_reading_history)
            llEmptyState = findViewById(R.id.ll_empty_state)
            
            // 设置RecyclerView
            rvReadingHistory.layoutManager = LinearLayoutManager(this)
            
            // 设置空适配器，数据加载后再替换
            val adapter = ReadingHistoryAdapter(emptyList()) { }
            // An empty adapter with a no-op click handler is attached at once, so the list has an
            // adapter before the request returns. It is replaced, not updated, when data arrives.
            rvReadingHistory.adapter = adapter
            
            Log.d("ReadingHistoryActivity", "initComponents completed")
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "initComponents failed: ${e.message}", e)
            ToastManager.showToast(this, "初始化界面组件失败: ${e.message}", Toast.LENGTH_SHORT)
            finish()
        }
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        Log.d("ReadingHistoryActivity", "setupClickListeners called")
        
        try {
            // 返回按钮点击事件
            ivBack.setOnClickListener {
                // Back only finishes this activity and sets no result.
                finish()
            }
            
            Log.d("ReadingHistoryActivity", "setupClickListeners completed")
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "setupClickListeners failed: ${e.message}", e)
        }
    }
    
    /**
     * 加载阅读历史数据
     */
    private fun loadReadingHistoryData() {
        Log.d("ReadingHistoryActivity", "loadReadingHistoryData called")
        
        try {
            // 获取用户信息
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getToken()
            // The log records only whether a token exists, as a boolean, never its value.
            Log.d("ReadingHistoryActivity", "User ID: $userId, Token present: ${!token.isNullOrEmpty()}")
            
            // Both a user id and a token are required. If either is null or empty, the page shows
            // the login toast and closes without calling the server.
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                // 未登录，显示提示并关闭页面
                Log.d("ReadingHistoryActivity", "User not logged in, finishing activity")
                ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
                finish()
                return
            }
            
            // 调用API获取阅读历史数据
            comicApiService.getReadingHistory(
                userId = userId,
                userToken = token,
                type = "comic",  // 默认显示漫画类型
                page = "",       // 页码，为空
                size = "",       // 每页数量，为空
                onSuccess = { response ->
                    Log.d("ReadingHistoryActivity", "API call successful, response: $response")
                    runOnUiThread {
                        try {
                            // The request asks for type comic with empty page and size strings. A
                            // code of 1 counts as success. Any other code shows the server's msg
                            // and falls back to the empty state.
                            if (response.code == 1) {
                                val historyData = response.list.readHistory
                                Log.d("ReadingHistoryActivity", "Reading history items count: ${historyData.size}")
                                
                                // A successful reply with no items, such as a readHistory list of
                                // size 0, shows the empty state instead of an empty list.
                                if (historyData.isNullOrEmpty()) {
                                    // 显示空状态
                                    rvReadingHistory.visibility = View.GONE
                                    llEmptyState.visibility = View.VISIBLE
                                } else {
                                    // 显示数据
                                    rvReadingHistory.visibility = View.VISIBLE
                                    llEmptyState.visibility = View.GONE
                                    
                                    // 更新适配器数据
                                    val adapter = ReadingHistoryAdapter(historyData) { item ->
                                        handleReadingHistoryItemClick(item)
                                    }
                                    // A new adapter is built around historyData with the real
                                    // click handler, replacing the placeholder from
                                    // initComponents.
                                    rvReadingHistory.adapter = adapter
                                }
                            } else {
                                // API调用失败
                                ToastManager.showToast(this, response.msg, Toast.LENGTH_SHORT)
                                rvReadingHistory.visibility = View.GONE
                                llEmptyState.visibility = View.VISIBLE
                            }
                            
                            Log.d("ReadingHistoryActivity", "加载阅读历史数据完成")
                        } catch (e: Exception) {
                            // An exception while updating the views is caught here, so it is
                            // logged and shown instead of being thrown on the main thread.
                            Log.e("ReadingHistoryActivity", "UI update failed: ${e.message}", e)
                            ToastManager.showToast(this, "更新界面失败: ${e.message}", Toast.LENGTH_SHORT)
                        }
                    }
                },
                onError = { e ->
                    Log.e("ReadingHistoryActivity", "API call failed: ${e.message}", e)
                    runOnUiThread {
                        // A transport error leaves the same empty-state layout as a server
                        // rejection; only the toast text differs.
                        ToastManager.showToast(this, "网络错误: ${e.message}", Toast.LENGTH_SHORT)
                        rvReadingHistory.visibility = View.GONE
                        llEmptyState.visibility = View.VISIBLE
                    }
                }
            )
            
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "loadReadingHistoryData failed: ${e.message}", e)
            ToastManager.showToast(this, "加载数据失败: ${e.message}", Toast.LENGTH_SHORT)
        }
    }
    
    /**
     * 处理阅读历史项目点击事件
     */
    private fun handleReadingHistoryItemClick(item: ReadingHistoryItem) {
        try {
            // Opens ChapterReadActivity at the chapter recorded in this entry, passing its chapter
            // id, chapter name and comic id as extras. If starting it fails, the error is logged
            // and shown in a toast instead of propagating.
            Log.d("ReadingHistoryActivity", "用户点击了阅读历史项: ${item.comicId}, 跳转到章节: ${item.chapterId}")
            
            // 跳转到章节阅读界面
            val intent = Intent(this, ChapterReadActivity::class.java)
            intent.putExtra("chapter_id", item.chapterId)
            intent.putExtra("chapter_name", item.chapterName)
            intent.putExtra("comic_id", item.comicId)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "Item click failed: ${e.message}", e)
            ToastManager.showToast(this, "跳转到章节失败: ${e.message}", Toast.LENGTH_SHORT)
        }
    }
}
