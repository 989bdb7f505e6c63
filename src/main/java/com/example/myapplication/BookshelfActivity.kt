/*
 * Shows the logged-in user's favorite comics in a three-column grid and serves as the bookshelf
 * tab of the bottom navigation. onCreate wires the adapter and the nav items once. onResume then
 * calls loadFavorites each time the screen comes to the front, which either shows a login tip or
 * fetches favorites from ComicApiService. The adapter's callbacks lead to openComic and
 * confirmRemove, and a confirmed removal calls the service before dropping the item from the
 * shared list on success. showTip and showList each leave exactly one of the tip text and the grid
 * visible.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.BookshelfAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

/**
 * 书架：显示已登录用户收藏的漫画，点击打开详情，长按确认后移出书架
 */
class BookshelfActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var rvBookshelf: RecyclerView
    private lateinit var tvBookshelfTip: TextView

    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout

    // 适配器持有同一个列表，修改后调用notify
    private val favoriteList = mutableListOf<Comic>()
    private lateinit var bookshelfAdapter: BookshelfAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_bookshelf)

        comicApiService = ComicApiService()

        rvBookshelf = findViewById(R.id.rv_bookshelf)
        tvBookshelfTip = findViewById(R.id.tv_bookshelf_tip)
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        bookshelfAdapter = BookshelfAdapter(favoriteList, { comic -> openComic(comic) }, { comic -> confirmRemove(comic) })
        // Three columns per row, so seven favorites lay out as rows of 3, 3 and 1.
        rvBookshelf.layoutManager = GridLayoutManager(this, 3)
        rvBookshelf.adapter = bookshelfAdapter

        setNavItemSelected(navItemBookshelf)
        setupBottomNavigation()
    }

    // 从登录页或详情页返回时重新加载收藏
    override fun onResume() {
        super.onResume()
        // This runs on every resume, including right after onCreate, so the first load happens
        // here rather than in onCreate.
        loadFavorites()
    }

    private fun loadFavorites() {
        val prefsManager = SharedPreferencesManager.getInstance(this)
        val userId = prefsManager.getUserId()
        val token = prefsManager.getToken()

        // All three checks must pass. A stored login flag with a missing user id or token is still
        // treated as logged out, so this request never receives a null or empty credential.
        if (!prefsManager.isLoggedIn() || userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            // 未登录：提示登录，点击前往登录页
            favoriteList.clear()
            // Clearing and notifying drops favorites left from an earlier load, for example after
            // the user logged out and came back to this tab.
            bookshelfAdapter.notifyDataSetChanged()
            showTip("登录后查看书架，点击登录")
            // In this branch the tip itself becomes the way to reach the login page.
            tvBookshelfTip.setOnClickListener { startActivity(Intent(this, MyActivity::class.java)) }
            Log.d("BookshelfActivity", "用户未登录，显示登录提示")
            return
        }
        // Removes a login listener set by an earlier logged-out load, so the empty-shelf and error
        // tips shown later do not open the login page.
        tvBookshelfTip.setOnClickListener(null)

        comicApiService.getUserFavorites(userId, token,
            onSuccess = { comics ->
                runOnUiThread {
                    // Clearing before addAll makes a reload replace the contents rather than
                    // append: 5 old items plus 4 fetched would otherwise show 9.
                    favoriteList.clear()
                    favoriteList.addAll(comics)
                    bookshelfAdapter.notifyDataSetChanged()
                    // An empty result shows the tip instead of an empty grid, so showList is
                    // reached only with at least one comic.
                    if (favoriteList.isEmpty()) showTip("书架还是空的") else showList()
                    Log.d("BookshelfActivity", "获取到 ${comics.size} 部收藏漫画")
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("BookshelfActivity", "获取收藏失败: ${error.message}", error)
                    // On failure favoriteList keeps its old contents, but they are hidden behind
                    // the tip.
                    showTip("加载书架失败")
                    ToastManager.showToast(this, "加载书架失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun openComic(comic: Comic) {
        val intent = Intent(this, ComicDetailActivity::class.java)
        intent.putExtra("comic_id", comic.id)
        intent.putExtra("comic_name", comic.name)
        intent.putExtra("comic_cover", comic.coverImage)
        startActivity(intent)
    }

    /**
     * Nothing is removed until the positive button is tapped. The negative button's null listener
     * just closes the dialog.
     */
    private fun confirmRemove(comic: Comic) {
        AlertDialog.Builder(this)
            .setTitle("移出书架")
            .setMessage("确定要将《${comic.name}》移出书架吗？")
            .setPositiveButton("确定") { _, _ -> removeFavorite(comic) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun removeFavorite(comic: Comic) {
        val prefsManager = SharedPreferencesManager.getInstance(this)
        val userId = prefsManager.getUserId() ?: ""
        val token = prefsManager.getToken() ?: ""
        comicApiService.removeFavorite(userId, token, comic.id,
            onSuccess = {
                runOnUiThread {
                    // List.remove drops the first element equal to comic and leaves the list
                    // unchanged if none matches.
                    favoriteList.remove(comic)
                    bookshelfAdapter.notifyDataSetChanged()
                    // Only the emptied case needs a view switch, because with items left the grid
                    // is already visible.
                    if (favoriteList.isEmpty()) showTip("书架还是空的")
                    ToastManager.showToast(this, "已移出书架", Toast.LENGTH_SHORT)
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("BookshelfActivity", "移出书架失败: ${error.message}", error)
                    ToastManager.showToast(this, "移出书架失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun showTip(text: String) {
        tvBookshelfTip.text = text
        tvBookshelfTip.visibility = View.VISIBLE
        rvBookshelf.visibility = View.GONE
    }

    private fun showList() {
        tvBookshelfTip.visibility = View.GONE
        rvBookshelf.visibility = View.VISIBLE
    }

    private fun setupBottomNavigation() {
        navItemHome.setOnClickListener { switchTab(MainActivity::class.java) }
        // 当前页面
        navItemBookshelf.setOnClickListener { }
        navItemCircle.setOnClickListener { switchTab(CircleActivity::class.java) }
        // The target is chosen at tap time: UserProfileActivity when logged in, otherwise
        // MyActivity with its login form.
        navItemMy.setOnClickListener {
            val loggedIn = SharedPreferencesManager.getInstance(this).isLoggedIn()
            switchTab(if (loggedIn) UserProfileActivity::class.java else MyActivity::class.java)
        }
    }

    // 底部导航页面互相替换，不叠加
    private fun switchTab(target: Class<*>) {
        val intent = Intent(this, target)
        // NO_ANIMATION makes the switch look like an in-place tab change rather than a new screen
        // sliding in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    /**
     * Clears all four items and then sets the one passed, so exactly that item ends up selected.
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        selectedItem.isSelected = true
    }
}
