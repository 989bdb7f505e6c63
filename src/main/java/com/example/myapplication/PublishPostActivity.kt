/*
 * Lets a logged-in user write a comment of up to 500 characters and send it through
 * ComicApiService.addAppComment, optionally tied to one comic picked in a ComicSelectionDialog.
 * The three relatedWork fields are the state shared by the picker, the remove button and the
 * submit step. Selecting a comic fills them and shows the preview row, removing clears them and
 * hides it, and addComment reads only relatedWorkId when it builds the request. The screen closes
 * itself once the server reports success, and stays open with the text intact on failure.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.Picasso

/**
 * 添加评论界面
 */
class PublishPostActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    // UI组件
    private lateinit var btnBack: Button
    private lateinit var btnConfirmPublish: Button
    private lateinit var etContent: EditText
    private lateinit var btnAddRelated: Button
    private lateinit var layoutRelatedWork: LinearLayout
    private lateinit var imgRelatedCover: ImageView
    private lateinit var tvRelatedTitle: TextView
    private lateinit var tvRelatedAuthor: TextView
    private lateinit var btnRemoveRelated: Button
    
    // 数据
    private var relatedWorkId: String? = null
    /**
     * Name and cover only fill the preview row; the request never reads them, and both are null
     * whenever relatedWorkId is null.
     */
    private var relatedWorkName: String? = null
    private var relatedWorkCover: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_publish_post)
        
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // initUI must run after setContentView, because findViewById finds views only in the
        // layout that has been inflated.
        initUI()
        
        Log.d("PublishPostActivity", "添加评论页面已启动")
    }
    
    private fun initUI() {
        btnBack = findViewById(R.id.btn_back)
        btnConfirmPublish = findViewById(R.id.btn_confirm_publish)
        etContent = findViewById(R.id.et_content)
        btnAddRelated = findViewById(R.id.btn_add_related)
        layoutRelatedWork = findViewById(R.id.layout_related_work)
        imgRelatedCover = findViewById(R.id.img_related_cover)
        tvRelatedTitle = findViewById(R.id.tv_related_title)
        tvRelatedAuthor = findViewById(R.id.tv_related_author)
        btnRemoveRelated = findViewById(R.id.btn_remove_related)
        
        // 返回按钮
        btnBack.setOnClickListener {
            finish()
        }

        // 发表评论按钮
        btnConfirmPublish.setOnClickListener {
            addComment()
        }
        
        // 添加关联作品按钮
        btnAddRelated.setOnClickListener {
            addRelatedWork()
        }
        
        // 移除关联作品按钮
        btnRemoveRelated.setOnClickListener {
            removeRelatedWork()
        }
    }
    
    /**
     * 添加评论
     */
    private fun addComment() {
        // Checks run in order (login flag, stored user id, then the text), so the first failing
        // check decides the one toast shown and nothing is sent.
        if (!sharedPreferencesManager.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = sharedPreferencesManager.getUserId()
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "用户信息错误，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Trimming makes whitespace-only input count as empty, and the limit applies to the
        // trimmed text: "  hi  " becomes "hi" with length 2.
        val content = etContent.text.toString().trim()

        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }

        // length counts UTF-16 code units, so 500 plain characters pass and 501 are rejected.
        if (content.length > 500) {
            Toast.makeText(this, "评论内容不能超过500字", Toast.LENGTH_SHORT).show()
            return
        }

        // 调用添加应用评论接口
        val targetId = relatedWorkId ?: ""
        // With no comic attached, targetId is an empty string. Both callbacks run their work
        // through runOnUiThread, so the toast and finish happen on the main thread whichever
        // thread the service calls back on. An error leaves the typed text in place for another
        // try.
        comicApiService.addAppComment(
            type = "comic", // 类型：comic
            content = content, // 评论内容
            resourceId = targetId, // 目标ID（如关联作品id）
            userId = userId,
            onSuccess = { response ->
                runOnUiThread {
                    Toast.makeText(this@PublishPostActivity, "评论添加成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
            },
            onError = { exception ->
                runOnUiThread {
                    Toast.makeText(this@PublishPostActivity, "评论添加失败: ${exception.message}", Toast.LENGTH_SHORT).show()
                    Log.e("PublishPostActivity", "添加评论失败: ${exception.message}", exception)
                }
            }
        )
    }

    /**
     * 添加关联作品
     */
    private fun addRelatedWork() {
        // The callback overwrites any earlier choice, so at most one related work is attached at a
        // time.
        val comicSelectionDialog = ComicSelectionDialog(this) { selectedComic ->
            relatedWorkId = selectedComic.id
            relatedWorkName = selectedComic.name
            relatedWorkCover = selectedComic.coverImage
            
            updateRelatedWorkUI()
        }
        comicSelectionDialog.show()
    }
    
    /**
     * 移除关联作品
     */
    private fun removeRelatedWork() {
        relatedWorkId = null
        relatedWorkName = null
        relatedWorkCover = null
        
        // Only the row is hidden; the title and cover views keep their old content until the next
        // selection repaints them.
        layoutRelatedWork.visibility = View.GONE
    }
    
    /**
     * 更新关联作品UI
     */
    private fun updateRelatedWorkUI() {
        tvRelatedTitle.text = relatedWorkName
        // An empty cover string becomes null first, because Picasso rejects an empty path but
        // treats a null one as no image and shows the placeholder.
        Picasso.get()
            .load(relatedWorkCover?.ifEmpty { null })
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .into(imgRelatedCover)
        // The author line is always hidden, so the preview shows only the name and cover of the
        // selection.
        tvRelatedAuthor.visibility = View.GONE
        layoutRelatedWork.visibility = View.VISIBLE
    }
}
