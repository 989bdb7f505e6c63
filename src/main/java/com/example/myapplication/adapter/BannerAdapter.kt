/*
 * Shows a fixed list of banners in a RecyclerView, each row an image and a title, and passes the
 * tapped banner to the callback given at construction. onBindViewHolder sets the title, turns the
 * raw image field into a loadable address, and has Picasso fill the image fitted and
 * center-cropped. The list is indexed by position both when binding and on clicks, and the adapter
 * has no way to replace it.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Banner
import com.squareup.picasso.Picasso

class BannerAdapter(
    private val banners: List<Banner>,
    private val onBannerClick: (Banner) -> Unit
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {
    
    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bannerImage: ImageView = itemView.findViewById(R.id.banner_image)
        val bannerTitle: TextView = itemView.findViewById(R.id.banner_title)
        
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or not yet laid out,
                // and the check stops a tap in that window from indexing the list with -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onBannerClick(banners[position])
                }
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val banner = banners[position]
        holder.bannerTitle.text = banner.title
        
        // 处理URL，处理各种可能的格式问题
        var cleanUrl = banner.imageUrl.trim()
        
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
        
        Picasso.get()
            .load(fullUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_foreground)
            .fit()
            .centerCrop()
            .into(holder.bannerImage)
    }
    
    override fun getItemCount(): Int {
        return banners.size
    }
}
