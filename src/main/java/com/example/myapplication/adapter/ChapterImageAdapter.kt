/*
 * Shows a chapter's page images, one per row, from a list of address strings that updateImages can
 * replace. Each bind cleans the string with cleanImageUrl, prefixes relative results with a fixed
 * host, asks Picasso to prefetch the neighbouring pages, and loads its own page into a view first
 * sized to a 16:9 box over a generated gray placeholder. When the load ends either way, the fixed
 * height is released so the image sets its own height. A failure is retried once after one second,
 * unless the row has since been bound to another address, which is tracked through the view's tag.
 */
package com.example.myapplication.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.squareup.picasso.Picasso

class ChapterImageAdapter(
    private var images: List<String>
) : RecyclerView.Adapter<ChapterImageAdapter.ImageViewHolder>() {

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.chapter_image_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chapter_image, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Replaces the whole list and rebinds every visible row, so each visible page is requested
     * again through Picasso.
     */
    fun updateImages(newImages: List<String>) {
        images = newImages
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // 清理和处理图片URL
        val cleanUrl = cleanImageUrl(images[position])
        val fullUrl = if (cleanUrl.startsWith("http")) {
            cleanUrl
        } else {
            "https://images.example/" + cleanUrl
        }
        // 记下本行当前的图片，行被复用到别的页后，延迟重试不再加载旧图
        holder.imageView.tag = fullUrl

        // 预加载相邻图片
        if (position < itemCount - 1) {
            val nextCleanUrl = cleanImageUrl(images[position + 1])
            val nextUrl = if (nextCleanUrl.startsWith("http")) {
                nextCleanUrl
            } else {
                "https://images.example/" + nextCleanUrl
            }
            // fetch() loads the neighbour into Picasso's cache without a target, so that page is
            // ready sooner when scrolled to. The first row skips the previous page and the last
            // row skips the next one.
            Picasso.get().load(nextUrl).fetch()
        }
        if (position > 0) {
            val prevCleanUrl = cleanImageUrl(images[position - 1])
            val prevUrl = if (prevCleanUrl.startsWith("http")) {
                prevCleanUrl
            } else {
                "https://images.example/" + prevCleanUrl
            }
            Picasso.get().load(prevUrl).fetch()
        }

        // 获取屏幕宽度（像素）
        val metrics = holder.itemView.context.resources.displayMetrics
        // Example: a 1080-pixel-wide screen gives a default height of 1080 * 9 / 16 = 607 pixels,
        // with integer division dropping the .5.
        val screenWidth = metrics.widthPixels
        // 设置默认高度为宽度的9/16（16:9比例）
        val defaultHeight = screenWidth * 9 / 16

        // 设置初始图片高度为默认高度
        holder.imageView.layoutParams.height = defaultHeight
        // The fixed box and CENTER_CROP are reset on every bind because a recycled view may still
        // carry the wrap-content settings left by its earlier page.
        holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // 创建占位图和错误图
        val placeholderDrawable = createPlaceholderDrawable(holder.itemView.context, screenWidth, defaultHeight)
        val errorDrawable = createPlaceholderDrawable(holder.itemView.context, screenWidth, defaultHeight)

        Picasso.get()
            .load(fullUrl)
            .placeholder(placeholderDrawable)
            .error(errorDrawable)
            .into(holder.imageView, object : com.squareup.picasso.Callback {
                // With a wrap-content height and adjustViewBounds, the view takes the image's own
                // aspect ratio, and FIT_XY then fills that box without cropping.
                override fun onSuccess() {
                    // 加载成功后，移除高度限制，让图片按原始比例显示
                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    holder.imageView.adjustViewBounds = true
                    Log.d("ChapterImageAdapter", "图像加载成功: $fullUrl")
                }

                override fun onError(e: Exception?) {
                    // 加载失败后，也移除高度限制
                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    holder.imageView.adjustViewBounds = true
                    Log.e("ChapterImageAdapter", "图像加载失败: $fullUrl, 错误: ${e?.message}", e)
                    
                    // 延迟重试加载
                    holder.itemView.postDelayed({
                        // The tag was set to this page's address at bind time. If the row has been
                        // rebound since, the tag holds another address, and this stale retry is
                        // dropped instead of loading the old page over the new one.
                        if (holder.imageView.tag != fullUrl) return@postDelayed
                        Picasso.get()
                            .load(fullUrl)
                            .placeholder(placeholderDrawable)
                            .error(errorDrawable)
                            .into(holder.imageView, object : com.squareup.picasso.Callback {
                                override fun onSuccess() {
                                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                                    holder.imageView.adjustViewBounds = true
                                    Log.d("ChapterImageAdapter", "图像重试加载成功: $fullUrl")
                                }

                                // The retry schedules no further retry, so a page is tried at most
                                // twice per bind.
                                override fun onError(e: Exception?) {
                                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                                    holder.imageView.adjustViewBounds = true
                                    Log.e("ChapterImageAdapter", "图像重试加载失败: $fullUrl, 错误: ${e?.message}", e)
                                }
                            })
                    }, 1000) // 1秒后重试
                }
            })
    }

    /**
     * 清理图片URL
     */
    private fun cleanImageUrl(url: String): String {
        // 1. 移除多余的空格
        var cleanedUrl = url.trim()
        
        // 2. 还原HTML转义字符
        cleanedUrl = cleanedUrl.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        
        // 3. 处理可能包含的HTML标签
        val imgTagRegex = Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE)
        val imgMatch = imgTagRegex.find(cleanedUrl)
        if (imgMatch != null) {
            cleanedUrl = imgMatch.groupValues[1]
        } else {
            // 提取URL部分
            val urlRegex = Regex("(https?://[^,\\s]+)")
            val urlMatch = urlRegex.find(cleanedUrl)
            if (urlMatch != null) {
                cleanedUrl = urlMatch.groupValues[1]
            }
        }
        
        // 4. 移除逗号
        cleanedUrl = cleanedUrl.replace(",", "").trim()
        
        // 5. 移除可能的尾部斜杠
        if (cleanedUrl.endsWith("/")) {
            cleanedUrl = cleanedUrl.substring(0, cleanedUrl.length - 1)
        }
        
        // 6. 移除可能的引号
        if ((cleanedUrl.startsWith("\"") && cleanedUrl.endsWith("\"")) || 
            (cleanedUrl.startsWith("'") && cleanedUrl.endsWith("'"))) {
            // Quotes are stripped only when the same quote mark both opens and closes the value.
            cleanedUrl = cleanedUrl.substring(1, cleanedUrl.length - 1)
        }
        
        // 7. 移除可能的HTML标签
        cleanedUrl = cleanedUrl.replace(Regex("<[^>]+>"), "")
        
        // 8. 移除可能的非法字符
        cleanedUrl = cleanedUrl.replace(Regex("[^a-zA-Z0-9_/:\\.?=&@%#~-]"), "")
        
        return cleanedUrl
    }

    /**
     * 创建无水印的占位图和错误图
     */
    private fun createPlaceholderDrawable(context: android.content.Context, width: Int, height: Int): BitmapDrawable {
        // 创建一个简单的灰色背景
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Bitmap.createBitmap throws for a zero or negative width or height, so this relies on the
        // screen width giving a positive box.
        val canvas = Canvas(bitmap)
        
        // 画一个灰色渐变背景
        val paint = Paint()
        // The gradient runs diagonally from the top-left corner to the bottom-right, from the
        // darker gray to the lighter one. CLAMP holds the end colors beyond the gradient line.
        val gradient = LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(),
            Color.parseColor("#E0E0E0"), Color.parseColor("#F5F5F5"),
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * The count follows the current list, so it changes only through updateImages.
     */
    override fun getItemCount(): Int {
        return images.size
    }
}
