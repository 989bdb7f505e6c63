/*
 * Turns a reading-history reply into a ReadingHistoryResponse, preferring an empty success over an
 * error. The HTTP status is not checked, so the body alone decides the outcome. After
 * service.removeBom, service.json decodes the body. If that fails, a JSONObject read of code and
 * msg chooses between onError and an empty response.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ReadingHistoryResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ReadingHistoryCallback(
    private val onSuccess: (ReadingHistoryResponse) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Set just before onSuccess: an exception the caller's handler throws is passed on, not
        // taken for a parse failure.
        var delivered = false
        try {
            // A null body also becomes an empty string and so takes the empty-success path below.
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "阅读历史API返回JSON: $responseBody")
            
            // Handle empty response
            if (responseBody.isEmpty()) {
                Log.e("ComicApiService", "API返回空响应体")
                delivered = true
                onSuccess(ReadingHistoryResponse())
                return
            }
            
            // Clean JSON data before parsing
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")
            
            try {
                val apiResponse = service.json.decodeFromString<ReadingHistoryResponse>(cleanedJson)
                Log.d("ComicApiService", "解析后的数据: $apiResponse")
                Log.d("ComicApiService", "list.readHistory数量: ${apiResponse.list.readHistory.size}")
                Log.d("ComicApiService", "data.readHistory数量: ${apiResponse.data?.readHistory?.size ?: 0}")
                delivered = true
                onSuccess(apiResponse)
            } catch (e: Exception) {
                if (delivered) throw e
                Log.e("ComicApiService", "JSON解析失败: ${e.message}", e)
                
                // Try to extract basic response information
                try {
                    val jsonObject = JSONObject(cleanedJson)
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    
                    // Only a readable code other than 1 ends in onError, with msg as the message.
                    // For example, {"code":0,"msg":"x"} gives IOException("x"), while code 1 with
                    // an undecodable payload gives an empty success.
                    if (code != 1) {
                        Log.e("ComicApiService", "获取阅读历史失败: $msg")
                        onError(IOException(msg))
                        return
                    }
                    
                    // Return empty response if parsing fails but basic info is valid
                    delivered = true
                    onSuccess(ReadingHistoryResponse())
                } catch (e2: Exception) {
                    // This is reached when the text is not a JSON object or lacks code or msg. The
                    // caller still gets an empty response rather than an error.
                    if (delivered) throw e2
                    // Return empty response if even basic parsing fails
                    delivered = true
                    onSuccess(ReadingHistoryResponse())
                }
            }
        } catch (e: Exception) {
            // Failures outside the decode attempts, such as reading the body, end here.
            if (delivered) throw e
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
