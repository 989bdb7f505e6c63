/*
 * Displays a fixed list of ReadingHistoryItem rows: cover, comic name, chapter name and the read
 * time string as given. The list is only read, and nothing here changes it, so showing new history
 * needs a new adapter. Taps pass the item at the holder's current position to onItemClick.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.ReadingHistoryItem
import com.squareup.picasso.Picasso

/**
 * 阅读历史列表：封面、漫画名、章节名、阅读时间，点击交给onItemClick
 */
class ReadingHistoryAdapter(
    private val items: List<ReadingHistoryItem>,
    private val onItemClick: (ReadingHistoryItem) -> Unit
) : RecyclerView.Adapter<ReadingHistoryAdapter.ReadingHistoryViewHolder>() {

    inner class ReadingHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_history_cover)
        val tvComicName: TextView = itemView.findViewById(R.id.tv_history_comic_name)
        val tvChapterName: TextView = itemView.findViewById(R.id.tv_history_chapter_name)
        val tvReadTime: TextView = itemView.findViewById(R.id.tv_history_read_time)

        init {
            itemView.setOnClickListener {
                // Taps while the holder has no valid position are ignored rather than indexing the
                // list with -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(items[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadingHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reading_history, parent, false)
        return ReadingHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadingHistoryViewHolder, position: Int) {
        val item = items[position]
        holder.tvComicName.text = item.comicName
        holder.tvChapterName.text = item.chapterName
        // lastReadTime is shown unformatted.
        holder.tvReadTime.text = item.lastReadTime
        // An empty coverUrl shows the launcher icon after cancelling any pending load, so a
        // recycled row does not later receive the previous item's cover.
        if (item.coverUrl.isNotEmpty()) {
            Picasso.get()
                .load(item.coverUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.ivCover)
        } else {
            Picasso.get().cancelRequest(holder.ivCover)
            holder.ivCover.setImageResource(R.mipmap.ic_launcher)
        }
    }

    override fun getItemCount(): Int = items.size
}
