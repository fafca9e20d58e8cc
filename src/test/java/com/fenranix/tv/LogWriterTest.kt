/*
 * Checks LogWriter. Each line reaches logcat with an [hh:mm:ss] prefix, and the attached TextView
 * keeps only the last ten lines. Every line is also appended to a file in Downloads and one in the
 * app's external files directory. clearLog removes the Downloads file and empties the view.
 */
package com.fenranix.tv

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogWriterTest {

    @Test
    fun linesAreTimestampedShownLastTenAndWrittenToFilesUntilCleared() {
        val context = RuntimeEnvironment.getApplication()
        val view = TextView(context)
        LogWriter.setUiView(view)
        (1..11).forEach { LogWriter.log(context, "line $it") }
        // Updates to the view are posted to the main looper, so they appear only after it runs.
        shadowOf(Looper.getMainLooper()).idle()

        val stamp = Regex("""\[\d\d:\d\d:\d\d] line 1""")
        assertTrue(ShadowLog.getLogsForTag("FENRANIX").any { stamp.matches(it.msg) })
        val shown = view.text.lines()
        assertEquals(10, shown.size)
        assertTrue(shown.first().endsWith("] line 2"))
        assertTrue(shown.last().endsWith("] line 11"))

        val downloads = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenranix_tv_log.txt")
        val private = File(context.getExternalFilesDir(null), "fenranix_tv_log.txt")
        // The Downloads file keeps all eleven lines; only the view is trimmed.
        assertEquals(11, downloads.readLines().size)
        assertTrue(private.readText().contains("] line 11"))

        LogWriter.clearLog(context)
        assertFalse(downloads.exists())
        LogWriter.log(context, "after")
        shadowOf(Looper.getMainLooper()).idle()
        // After clearing, only "after" shows, so the view's lines were emptied as well.
        assertEquals(1, view.text.lines().size)
        // Detaches the view so the shared LogWriter does not keep writing to it in later tests.
        LogWriter.setUiView(null)
    }
}
