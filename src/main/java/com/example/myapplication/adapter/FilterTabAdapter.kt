/*
 * Shows a row of text tabs and tracks one selected tab by its string value, not its position. A
 * tap stores the tapped string and rebinds every tab so only matching ones are colored and marked
 * selected. It then reports the string through onTabClick.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R

/**
 * 筛选标签适配器：选中的标签以 purple_500 显示，其余为黑色。
 */
class FilterTabAdapter(
    private var tabs: List<String>,
    private var selectedTab: String,
    private val onTabClick: (String) -> Unit
) : RecyclerView.Adapter<FilterTabAdapter.TabViewHolder>() {

    inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tabText: TextView = itemView.findViewById(R.id.tab_text)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Rebinding all items is what turns the previously selected tab back to black;
                    // onTabClick runs after that, with the new value.
                    selectedTab = tabs[position]
                    notifyDataSetChanged()
                    onTabClick(selectedTab)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter_tab, parent, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = tabs[position]
        // Selection compares strings, so duplicate tab names are highlighted together.
        val isSelected = tab == selectedTab
        holder.tabText.text = tab
        holder.tabText.isSelected = isSelected
        holder.tabText.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (isSelected) R.color.purple_500 else android.R.color.black
            )
        )
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    /**
     * 替换标签列表（可以是构造时传入的同一个列表），保留当前选中项
     */
    fun updateTabs(newTabs: List<String>) {
        // selectedTab is not checked against newTabs; if it is missing, no tab shows as selected
        // until one is tapped.
        tabs = newTabs
        notifyDataSetChanged()
    }
}
