/*
 * Shows a mutable list of Comment records as item_comment rows in a RecyclerView. onBindViewHolder
 * copies each comment's text fields into the row and loads its avatar with Picasso. A tap on a row
 * hands the comment at that position to the onItemClick callback passed to the constructor. clear,
 * updateData and addData change commentsList in place and notify RecyclerView.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.myapplication.R
import com.example.myapplication.model.Comment
import com.squareup.picasso.Picasso

/**
 * commentsList is held by reference, so the list-changing methods also change the list object the
 * caller passed in.
 */
class CommentAdapter(
    private var commentsList: MutableList<Comment>,
    private val onItemClick: (Comment) -> Unit = {}
) : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = commentsList[position]
        holder.username.text = comment.username
        holder.content.text = comment.content
        // create_time is shown exactly as stored, with no relative formatting.
        holder.createTime.text = comment.create_time
        holder.likes.text = comment.likes.toString()
        holder.replies.text = comment.replies.toString()

        // A null or empty avatar URL both fall back to a fixed drawable, and a recycled row's pending
        // load is cancelled so it can't overwrite it.
        if (!comment.avatar.isNullOrEmpty()) {
            Picasso.get()
                .load(comment.avatar)
                .placeholder(R.drawable.ic_launcher_background)
                .error(R.drawable.ic_launcher_foreground)
                .fit()
                .centerCrop()
                .into(holder.avatar)
        } else {
            Picasso.get().cancelRequest(holder.avatar)
            holder.avatar.setImageResource(R.drawable.ic_launcher_foreground)
        }
    }

    override fun getItemCount(): Int = commentsList.size

    fun clear() {
        commentsList.clear()
        // All rows go at once, so a full data-set change is signalled.
        notifyDataSetChanged()
    }

    fun updateData(newData: List<Comment>) {
        commentsList.clear()
        commentsList.addAll(newData)
        notifyDataSetChanged()
    }

    fun addData(newData: List<Comment>) {
        val startPosition = commentsList.size
        commentsList.addAll(newData)
        // For example, with 15 comments and 5 new ones, rows 15 to 19 are reported as inserted,
        // and an empty list reports a range of 0.
        notifyItemRangeInserted(startPosition, newData.size)
    }

    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.comment_avatar)
        val username: TextView = itemView.findViewById(R.id.comment_username)
        val content: TextView = itemView.findViewById(R.id.comment_content)
        val createTime: TextView = itemView.findViewById(R.id.comment_time)
        val likes: TextView = itemView.findViewById(R.id.comment_likes)
        val replies: TextView = itemView.findViewById(R.id.comment_replies)

        init {
            // The tap is routed to the constructor's callback, which by default does nothing.
            itemView.setOnClickListener {
                val position = adapterPosition
                // A NO_POSITION tap, during removal or before a pending layout, is dropped rather
                // than indexing commentsList.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(commentsList[position])
                }
            }
        }
    }
}
