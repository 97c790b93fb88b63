/*
 * Downloads a file on a background thread and reports back on the UI thread through
 * AsyncDownloadListener. execute takes two strings: the source URL, then the local path to write.
 * While bytes arrive, progress goes out through publishProgress. The finished path, or null after
 * an IOException, then goes to onDownloadComplete. The listener has to be set before execute,
 * because every callback dereferences it with !!.
 */
package cn.com.syrazo.appupdate.network

import android.os.AsyncTask
import android.text.TextUtils

import cn.com.syrazo.appupdate.util.LogUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asynchronous downloader, used to download APK file from the url.
 */
class AsyncDownloader : AsyncTask<String, Long, String?>() {

    /**
     * Held as nullable but used with !!, so setDownloadListener must be called before the task
     * runs.
     */
    private var downloadListener: AsyncDownloadListener? = null

    override fun doInBackground(vararg params: String): String? {
        return download(params[0], params[1])
    }

    override fun onProgressUpdate(vararg values: Long?) {
        super.onProgressUpdate(*values)
        // Values arrive as percent, content length and bytes read so far, in that order, so the
        // second argument gets the content length and the third gets the running total.
        downloadListener!!.onDownloading(values[0]!!.toInt(), values[1]!!, values[2]!!)
    }

    override fun onPostExecute(filePath: String?) {
        // A null or empty result, which comes from a caught IOException, is reported as a failure
        // with a null path.
        if (TextUtils.isEmpty(filePath)) {

            downloadListener!!.onDownloadComplete(null, false)
        } else {

            downloadListener!!.onDownloadComplete(filePath, true)
        }
        super.onPostExecute(filePath)
    }

    fun setDownloadListener(downloadListener: AsyncDownloadListener) {
        this.downloadListener = downloadListener
    }

    /**
     * download APK file from the url.
     * @param apkUrl APK download url.
     * @param writeToPath File path(including file name) to write.
     * @return File path in the local storage or null if download failed.
     */
    private fun download(apkUrl: String, writeToPath: String): String? {
        try {
            val file = File(writeToPath)
            file.delete()

            if (!file.createNewFile()) {
                return writeToPath
            } else {
                val url = URL(apkUrl.trim())

                LogUtils.d("download_apk:url-> %s\n sdcard path-> %s", url, writeToPath)

                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.connect()

                val fileLength = connection.contentLength

                val inputStream = connection.inputStream
                val fileOutputStream = FileOutputStream(file)
                inputStream.use { input ->
                    fileOutputStream.use { output ->
                        val data = ByteArray(1024)
                        var total: Long = 0
                        var count = input.read(data)
                        while (count != -1) {
                            total += count.toLong()
                            // publishing the progress....
                            publishProgress(total * 100 / fileLength, fileLength.toLong(), total)
                            output.write(data, 0, count)
                            count = input.read(data)
                        }
                    }
                    // Returning from inside use still closes both the output and input streams.
                    return writeToPath
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only after an IOException, and onPostExecute turns the null into a failed
        // completion.
        return null
    }

    interface AsyncDownloadListener {
        fun onDownloading(progress: Int, downloadedSize: Long, totalSize: Long)
        fun onDownloadComplete(filePath: String?, isSuccess: Boolean)
    }
}
