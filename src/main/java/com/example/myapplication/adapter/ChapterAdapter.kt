/*
 * Shows a comic's chapters as rows of name and added time, and hands the tapped chapter to the
 * click callback. updateData swaps in a whole new list and redraws every row. Click handlers read
 * the current list by position, so they see the new data as soon as it is set.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.ComicChapter

class ChapterAdapter(
    private var chapterList: List<ComicChapter>,
    private val onItemClick: (ComicChapter) -> Unit
) : RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>() {

    inner class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chapterName: TextView = itemView.findViewById(R.id.chapter_name)
        val chapterAddTime: TextView = itemView.findViewById(R.id.chapter_add_time)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(chapterList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chapter, parent, false)
        return ChapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
        val chapter = chapterList[position]
        holder.chapterName.text = chapter.name
        holder.chapterAddTime.text = chapter.addTime
    }

    override fun getItemCount(): Int {
        return chapterList.size
    }

    fun updateData(newChapterList: List<ComicChapter>) {
        chapterList = newChapterList
        // notifyDataSetChanged carries no per-row detail, so RecyclerView rebinds every visible
        // row without item animations. Like other adapter notifications, it must run on the main
        // thread.
        notifyDataSetChanged()
    }
}
