/*
 * Binds a mutable list of Comic to grid cells that show a cover loaded by Picasso and a name, and
 * reports taps through onItemClick. updateData, addData and clear change the list in place, and
 * each follows with the matching notify call so RecyclerView re-reads getItemCount and rebinds.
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

/**
 * 漫画网格/列表适配器：封面 + 名称。持有调用方传入的同一个列表实例。
 */
class ComicAdapter(
    private val comicList: MutableList<Comic>,
    private val onItemClick: (Comic) -> Unit
) : RecyclerView.Adapter<ComicAdapter.ComicViewHolder>() {

    inner class ComicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val comicCover: ImageView = itemView.findViewById(R.id.comic_cover)
        val comicName: TextView = itemView.findViewById(R.id.comic_name)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is detached or its position is
                // pending after a data change; the tap is then dropped instead of indexing the
                // list with -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(comicList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComicViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comic, parent, false)
        return ComicViewHolder(view)
    }

    override fun onBindViewHolder(holder: ComicViewHolder, position: Int) {
        val comic = comicList[position]
        holder.comicName.text = comic.name
        if (comic.coverImage.isNotEmpty()) {
            Picasso.get()
                .load(comic.coverImage)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.comicCover)
        } else {
            // A recycled holder may still have a Picasso request running for the previous comic;
            // cancelling it keeps that late image from replacing the placeholder.
            Picasso.get().cancelRequest(holder.comicCover)
            holder.comicCover.setImageResource(R.mipmap.ic_launcher)
        }
    }

    override fun getItemCount(): Int {
        return comicList.size
    }

    /**
     * 替换全部数据。先复制，调用方传入的列表即使就是本适配器持有的列表也不会被清空。
     */
    fun updateData(newComicList: List<Comic>) {
        val items = newComicList.toList()
        comicList.clear()
        comicList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * 追加一页数据
     */
    fun addData(moreComics: List<Comic>) {
        // The size is captured before appending: with 20 items and 10 more, positions 20 to 29 are
        // reported as inserted.
        val startPosition = comicList.size
        comicList.addAll(moreComics)
        notifyItemRangeInserted(startPosition, moreComics.size)
    }

    fun clear() {
        comicList.clear()
        notifyDataSetChanged()
    }
}
