package com.fenranix.tv

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogWriter {
    private const val FILE_NAME = "fenranix_tv_log.txt"
    private var uiLogView: TextView? = null
    private val logQueue = mutableListOf<String>()

    fun setUiView(view: TextView?) {
        uiLogView = view
    }

    fun log(context: Context, message: String) {
        // Time of day only, so lines from different days can't be told apart.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] $message"
        
        // 1. Ghi vào Logcat
        Log.e("FENRANIX", logMessage)

        // 2. Hiển thị lên UI nếu đã có view
        Handler(Looper.getMainLooper()).post {
            // Messages are queued only while a view is set, so lines logged before setUiView never
            // appear on screen.
            uiLogView?.let {
                logQueue.add(logMessage)
                // Removing after adding caps the queue at 10: the 11th message drops the oldest.
                if (logQueue.size > 10) logQueue.removeAt(0) // Giữ tối đa 10 dòng
                it.text = logQueue.joinToString("\n")
            }
        }

        // 3. Ghi vào File thường
        try {
            val content = "[$timestamp] $message\n"
            // Thử ghi vào thư mục Download chung của máy và thư mục riêng của ứng dụng
            val possibleDirs = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getExternalFilesDir(null)
            )
            
            possibleDirs.forEach { dir ->
                dir?.let {
                    // Lỗi ở một thư mục không chặn việc ghi vào thư mục còn lại
                    try {
                        if (!it.exists()) it.mkdirs()
                        val logFile = File(it, FILE_NAME)
                        logFile.appendText(content)
                        // Media Scan để file hiện lên ngay
                        MediaScannerConnection.scanFile(context, arrayOf(logFile.absolutePath), null, null)
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {
            // Reached only by failures outside the per-directory loop, since errors inside it are
            // swallowed silently.
            Log.w("FENRANIX_LOG", "Could not write to file: ${e.message}")
        }
    }

    fun clearLog(context: Context) {
        logQueue.clear()
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val logFile = File(dir, FILE_NAME)
            // Only the Downloads copy is deleted; the copy under getExternalFilesDir keeps
            // growing.
            if (logFile.exists()) logFile.delete()
        } catch (e: Exception) {}
    }
}
