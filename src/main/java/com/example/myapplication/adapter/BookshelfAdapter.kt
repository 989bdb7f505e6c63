/*
 * Lists bookshelf comics in a RecyclerView, each row a cover image and a name, and forwards taps
 * and long presses on a row to the two callbacks given at construction. onBindViewHolder either
 * cleans the cover field into an address for Picasso or, when the field is empty, cancels any load
 * still aimed at the recycled image view and shows the launcher icon. Both listeners are attached
 * once per view holder. They look up the item by the holder's current position, so the list must
 * match what the adapter last reported.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Comic
import com.squareup.picasso.Picasso

class BookshelfAdapter(
    private val bookshelfItems: List<Comic>,
    private val onItemClickListener: (Comic) -> Unit,
    private val onItemLongClickListener: (Comic) -> Unit
) : RecyclerView.Adapter<BookshelfAdapter.BookshelfViewHolder>() {

    inner class BookshelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivComicCover: ImageView = itemView.findViewById(R.id.iv_comic_cover)
        val tvComicName: TextView = itemView.findViewById(R.id.tv_comic_name)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener(bookshelfItems[position])
                }
            }

            // Returning true marks the long press as consumed, so no ordinary click follows it.
            // When the row has no position, the press is left unhandled.
            itemView.setOnLongClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemLongClickListener(bookshelfItems[position])
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bookshelf, parent, false)
        return BookshelfViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        val item = bookshelfItems[position]

        // 加载封面图片
        if (item.coverImage.isNotEmpty()) {
            // 处理URL，处理各种可能的格式问题
            var cleanUrl = item.coverImage.trim()
            
            // 先进行HTML转义字符还原
            cleanUrl = cleanUrl.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
            
            // 处理URL中可能包含的HTML标签
            val imgTagRegex = Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE)
            val imgMatch = imgTagRegex.find(cleanUrl)
            if (imgMatch != null) {
                cleanUrl = imgMatch.groupValues[1]
            } else {
                // 提取URL部分
                val urlRegex = Regex("(https?://[^,\\s]+)")
                val urlMatch = urlRegex.find(cleanUrl)
                if (urlMatch != null) {
                    cleanUrl = urlMatch.groupValues[1]
                }
            }
            
            // 移除逗号
            cleanUrl = cleanUrl.replace(",", "").trim()
            
            // 确保URL是完整的
            val fullUrl = if (cleanUrl.startsWith("http")) {
                cleanUrl
            } else {
                // 默认添加https://前缀
                "https://" + cleanUrl
            }
            
            // 使用Picasso加载封面图片
            Picasso.get()
                .load(fullUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.ivComicCover)
        } else {
            // 如果封面图为空，取消复用行上未完成的加载，使用应用图标作为默认占位符
            Picasso.get().cancelRequest(holder.ivComicCover)
            // Without the cancel above, a request started while this recycled view showed another
            // comic could finish later and replace the icon with that comic's cover.
            holder.ivComicCover.setImageResource(R.mipmap.ic_launcher)
        }

        // 设置漫画名称
        holder.tvComicName.text = item.name
    }

    override fun getItemCount(): Int {
        return bookshelfItems.size
    }
}
