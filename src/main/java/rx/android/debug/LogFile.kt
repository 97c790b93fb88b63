/*
 * Debug lines are appended to a named ".log" file in external storage. The file is created if
 * needed and held open by one writer until release. Writes are skipped while Debug.enable is
 * false.
 */
package rx.android.debug

import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

class LogFile @Throws(IOException::class) constructor(name: String) {
    private val filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + name + ".log"
    private val writer: OutputStreamWriter
    private val timeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")

    init {
        File(filePath).apply {
            if (!exists()) {
                createNewFile()
            }
        }.let {
            // The append flag keeps earlier lines when the same file is opened again.
            writer = OutputStreamWriter(FileOutputStream(it, true), Charsets.UTF_8)
        }
    }

    fun write(block: () -> Any) {
        write("${block()}")
    }

    /**
     * Each line is timestamp, tab, message and CRLF. The flush after every line puts it on disk
     * right away.
     */
    fun write(msg: String) {
        if (!Debug.enable) {
            return
        }

        writer.apply {
            append(timeFormatter.format(Date()))
            append("\t")
            append(msg)
            append("\r\n")
            flush()
        }
    }

    /**
     * Closes the writer. Writing after this fails, because the stream is closed.
     */
    @Throws(IOException::class)
    fun release() {
        writer.close()
    }
}
