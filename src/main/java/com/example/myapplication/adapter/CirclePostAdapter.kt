/*
 * Binds a mutable list of CirclePost records to item_circle_post rows in a RecyclerView and opens
 * detail screens from taps. onBindViewHolder fills each row's text, turns the stored timestamp
 * into a relative label through formatTime, and loads the avatar and the optional comic cover with
 * Picasso. It also wires the content, the reply count, the comic box and the whole row to start
 * CirclePostDetailActivity or ComicDetailActivity. clear, updateData and addData change the list
 * in place and notify RecyclerView, and the holder's row click reads that same list by adapter
 * position.
 */
package com.example.myapplication.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.myapplication.CirclePostDetailActivity
import com.example.myapplication.ComicDetailActivity
import com.example.myapplication.R
import com.example.myapplication.model.CirclePost
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

/**
 * postsList is held by reference, so clear, updateData and addData also change the list object the
 * caller passed in.
 */
class CirclePostAdapter(
    private var postsList: MutableList<CirclePost>,
    private val onItemClick: (CirclePost) -> Unit = {}
) : RecyclerView.Adapter<CirclePostAdapter.CirclePostViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CirclePostViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_circle_post, parent, false)
        return CirclePostViewHolder(view)
    }

    override fun onBindViewHolder(holder: CirclePostViewHolder, position: Int) {
        // position comes from RecyclerView and is always within 0 until getItemCount(), so it
        // indexes postsList directly.
        val post = postsList[position]
        
        holder.username.text = post.username
        // The stored "yyyy-MM-dd HH:mm:ss" string is shown as a relative label such as "3天前", or
        // left unchanged if it can't be parsed.
        holder.time.text = formatTime(post.createTime)

        // 处理内容显示
        if (!post.topicId.isNullOrEmpty() && !post.topicUsername.isNullOrEmpty()) {
            // 显示回复内容和原始内容
            holder.content.text = "回复 @${post.topicUsername}: ${post.content}"
        } else {
            // 显示原始内容
            holder.content.text = post.content
        }

        // 设置内容点击事件，跳转到帖子详情
        holder.content.setOnClickListener {
            // Listeners are set again on every bind, so a recycled row opens the post it now shows
            // rather than the one it showed before.
            val context = holder.content.context
            // The detail screen gets both the whole post and its id, under the constant keys that
            // CirclePostDetailActivity defines.
            val intent = Intent(context, CirclePostDetailActivity::class.java).apply {
                putExtra(CirclePostDetailActivity.EXTRA_POST, post)
                putExtra(CirclePostDetailActivity.EXTRA_POST_ID, post.id)
            }
            context.startActivity(intent)
        }

        holder.likes.text = post.likes.toString()
        holder.replies.text = post.replies.toString()

        // 设置回复按钮点击事件，跳转到帖子详情
        holder.replies.setOnClickListener {
            // Tapping the reply count opens the same detail screen as tapping the content.
            val context = holder.replies.context
            val intent = Intent(context, CirclePostDetailActivity::class.java).apply {
                putExtra(CirclePostDetailActivity.EXTRA_POST, post)
                putExtra(CirclePostDetailActivity.EXTRA_POST_ID, post.id)
            }
            context.startActivity(intent)
        }

        // 加载头像
        if (!post.avatar.isNullOrEmpty()) {
            Picasso.get()
                .load(post.avatar)
                .placeholder(R.drawable.ic_launcher_background)
                .error(R.drawable.ic_launcher_foreground)
                .fit()
                .centerCrop()
                .into(holder.avatar)
        } else {
            // Cancelling any pending load for this recycled view stops an earlier row's avatar
            // from landing over the fallback drawable.
            Picasso.get().cancelRequest(holder.avatar)
            holder.avatar.setImageResource(R.drawable.ic_launcher_foreground)
        }

        // 处理漫画关联
        if (!post.comicName.isNullOrEmpty() && post.resourceId != null) {
            // The comic box is shown only when the post has both a non-empty comicName and a
            // non-null resourceId; a name without an id hides it.
            holder.comicContainer.visibility = View.VISIBLE
            holder.comicName.text = post.comicName
            
            // 加载漫画封面
            if (!post.comicCover.isNullOrEmpty()) {
                Picasso.get()
                    .load(post.comicCover)
                    .placeholder(R.drawable.ic_launcher_background)
                    .error(R.drawable.ic_launcher_foreground)
                    .fit()
                    .centerCrop()
                    .into(holder.comicCover)
            } else {
                // Same cancellation as the avatar, so a stale cover can't replace the fallback.
                Picasso.get().cancelRequest(holder.comicCover)
                holder.comicCover.setImageResource(R.drawable.ic_launcher_foreground)
            }
            
            // 设置点击事件
            holder.comicContainer.setOnClickListener {
                val context = holder.comicContainer.context
                // Unlike the post detail extras, these keys are plain string literals.
                val intent = Intent(context, ComicDetailActivity::class.java).apply {
                    putExtra("comic_id", post.resourceId)
                    putExtra("comic_name", post.comicName)
                    putExtra("comic_cover", post.comicCover)
                }
                context.startActivity(intent)
            }
        } else {
            // GONE also removes the box from layout, so posts without a comic take no space for
            // it.
            holder.comicContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = postsList.size

    // The result picks the largest whole unit. For example, a post made 90 minutes ago gives diff
    // 5,400,000 ms, so minutes 90, hours 1 and days 0, which yields "1小时前".
    private fun formatTime(timeString: String): String {
        return try {
            val currentTime = System.currentTimeMillis()
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // If parsing yields null, !! throws, and the catch below returns the original string
            // just as it does for a parse error.
            val postTime = format.parse(timeString)!!.time
            val diff = currentTime - postTime

            val minutes = diff / (60 * 1000)
            val hours = diff / (60 * 60 * 1000)
            val days = diff / (24 * 60 * 60 * 1000)

            // A post time in the future makes diff negative, so every unit is at most zero and the
            // label falls through to "刚刚".
            when {
                days > 0 -> "${days}天前"
                hours > 0 -> "${hours}小时前"
                minutes > 0 -> "${minutes}分钟前"
                else -> "刚刚"
            }
        } catch (e: Exception) {
            timeString
        }
    }

    fun clear() {
        postsList.clear()
        // Every row is dropped at once, so a full refresh is signalled rather than ranged
        // removals.
        notifyDataSetChanged()
    }

    fun updateData(newData: List<CirclePost>) {
        postsList.clear()
        postsList.addAll(newData)
        notifyDataSetChanged()
    }

    fun addData(newData: List<CirclePost>) {
        // New items go after the current end. With 20 posts and 10 new ones, the notified range
        // starts at 20 with count 10, and an empty list notifies a range of 0.
        val startPosition = postsList.size
        postsList.addAll(newData)
        notifyItemRangeInserted(startPosition, newData.size)
    }

    inner class CirclePostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.post_avatar)
        val username: TextView = itemView.findViewById(R.id.post_username)
        val time: TextView = itemView.findViewById(R.id.post_time)
        val content: TextView = itemView.findViewById(R.id.post_content)
        val likes: TextView = itemView.findViewById(R.id.post_likes)
        val replies: TextView = itemView.findViewById(R.id.post_replies)
        
        // 漫画相关视图
        val comicContainer: View = itemView.findViewById(R.id.comic_container)
        val comicCover: ImageView = itemView.findViewById(R.id.comic_cover)
        val comicName: TextView = itemView.findViewById(R.id.comic_name)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the item is being removed or a layout
                // update is pending, and a tap is ignored then instead of indexing postsList.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val post = postsList[position]
                    val context = itemView.context
                    val intent = Intent(context, CirclePostDetailActivity::class.java).apply {
                        putExtra(CirclePostDetailActivity.EXTRA_POST, post)
                        putExtra(CirclePostDetailActivity.EXTRA_POST_ID, post.id)
                    }
                    context.startActivity(intent)
                }
            }
        }
    }
}
