/*
 * Robolectric tests for the avatar crop flow, the crop overlay's corner dragging, the user guide
 * opened from the overlay service, writing and sending log files, start-time cleanup of old logs,
 * and crash logs sent from Settings. The nested provider is registered under the "media"
 * authority. It keeps MediaStore Downloads rows in a list and backs each row with a real file
 * under external storage, so the app's inserts, name queries, deletes and file opens reach files
 * that FileProvider can serve. The SettingsHost helpers open Settings, sign in, empty the queues
 * of started activities and services, and run the main looper. Tests empty a queue just before an
 * action, so the next read holds only what that action started. The FileProvider cache is cleared
 * before each test and the looper is drained after it, so no folder paths or queued work carry
 * over.
 */
package vn.ixlavel.myassistant

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import vn.ixlavel.myassistant.SettingsHost.app
import vn.ixlavel.myassistant.SettingsHost.openSettings
import vn.ixlavel.myassistant.SettingsHost.settle
import vn.ixlavel.myassistant.SettingsHost.signIn
import vn.ixlavel.myassistant.SettingsHost.startedActivities
import vn.ixlavel.myassistant.SettingsHost.startedServices
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileLogsCrashTest {
    /**
     * Runs after every test so that work this test queued on the main looper ends before the next
     * test starts.
     */
    @After
    fun drain() = SettingsHost.drain()


    /** The phone's MediaStore Downloads table; each row's file lies in public storage. */
    class Downloads : ContentProvider() {
        // Each map holds _ID, DISPLAY_NAME, RELATIVE_PATH and DATE_ADDED. Tests read this list
        // directly to find the files the app created or removed.
        val rows = mutableListOf<MutableMap<String, Any>>()
        // Ids only go up and are never reused after a delete, so at most one row carries a given
        // id.
        private var nextId = 1L
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        // The path is the external storage directory, then RELATIVE_PATH, then DISPLAY_NAME. For
        // example, RELATIVE_PATH "Download" and name "a.txt" give <external>/Download/a.txt.
        fun file(row: Map<String, Any>) =
            File(Environment.getExternalStorageDirectory(), "${row[MediaStore.MediaColumns.RELATIVE_PATH]}/${row[MediaStore.MediaColumns.DISPLAY_NAME]}")
        // single throws when no row has the id from the URI, so a delete or open of an unknown id
        // fails the test.
        private fun row(uri: Uri) = rows.single { it[MediaStore.MediaColumns._ID] == ContentUris.parseId(uri) }

        // addedSeconds is in seconds, like DATE_ADDED. The folder defaults to the public Downloads
        // folder.
        fun add(name: String, addedSeconds: Long, folder: String = Environment.DIRECTORY_DOWNLOADS): File {
            // The post-increment gives this row the current id and leaves nextId one higher.
            val row = mutableMapOf<String, Any>(MediaStore.MediaColumns._ID to nextId++, MediaStore.MediaColumns.DISPLAY_NAME to name,
                MediaStore.MediaColumns.RELATIVE_PATH to folder, MediaStore.MediaColumns.DATE_ADDED to addedSeconds)
            rows += row
            // Creates the parent folders and an empty file, so tests can check existence before
            // the app writes anything.
            return file(row).apply { parentFile!!.mkdirs(); writeText("") }
        }

        // The app's insert takes its DATE_ADDED from the wall clock in seconds, and its name and
        // folder from the ContentValues.
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            add(values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), System.currentTimeMillis() / 1000,
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            // add has already incremented nextId, so nextId - 1 is the id just given. The first
            // insert gets id 1 and returns a URI ending in /1.
            return ContentUris.withAppendedId(uri, nextId - 1)
        }

        // The selection text is only checked for " LIKE ". When args is present it must hold
        // exactly one value, or single throws. With null args every row matches. Match is
        // whole-name: "Log_%" matches "Log_1.txt" and "LogA.txt" but not "MyLog_1.txt".
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // "name = ?" or "name LIKE ?" (% any run, _ any one character), as the app asks.
            val pattern = args?.single()?.let { arg ->
                if (selection!!.contains(" LIKE ")) Regex(arg.map { if (it == '%') ".*" else if (it == '_') "." else Regex.escape("$it") }.joinToString(""))
                else Regex(Regex.escape(arg))
            }
            // Columns come back in projection order. A column the row lacks reads as null.
            val cursor = MatrixCursor(projection)
            rows.filter { pattern == null || pattern.matches(it[MediaStore.MediaColumns.DISPLAY_NAME] as String) }
                .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }

        // Reports one changed row but stores nothing.
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        // The selection is ignored. The row is found by the id in the URI, and its file is deleted
        // before the row.
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val row = row(uri)
            file(row).delete()
            rows.remove(row)
            return 1
        }

        // The mode string, such as "r" or "w", is turned into ParcelFileDescriptor flags and
        // applied to the row's backing file.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(row(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    /** FileProvider keeps the folders it serves for the process; each test has its own folders. */
    @Before
    fun freshFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Follows the avatar from the Settings click, through ImageCropActivity, and back to Settings,
     * which stores the path and restarts the overlay bubble.
     */
    @Test
    fun croppedPictureBecomesTheAvatar() {
        val settings = openSettings()
        // Empties the service queue so that the later single() sees only the service started by
        // the crop result.
        startedServices()
        settings.requireViewById<View>(R.id.avatarPreview).performClick()
        // nextStartedActivityForResult gives null once the queue is empty, which ends the
        // sequence. Other requests are skipped, and first throws if no crop request was made.
        val cropRequest = generateSequence { shadowOf(settings).nextStartedActivityForResult }
            .first { it.intent.component?.className == ImageCropActivity::class.java.name }
        // The crop activity is built with the request's own intent, as if Settings had launched
        // it.
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, cropRequest.intent).setup().get()
        // Writes a black PNG of the given size to the cache, answers the crop screen's pending
        // GET_CONTENT request with its file URI, and idles the looper so the picture is loaded
        // before the next step.
        fun pick(width: Int, height: Int) {
            val picture = File(app.cacheDir, "picked.png")
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picture)
            val picker = shadowOf(crop).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(crop).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The picker opens at once; the user may pick again.
        pick(300, 200)
        crop.requireViewById<View>(R.id.selectImageButton).performClick()
        // The second, taller picture replaces the first one. The crop applies to it.
        pick(900, 1600)
        crop.requireViewById<Button>(R.id.cropButton).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val path = shadowOf(crop).resultIntent.getStringExtra("CROPPED_IMAGE_PATH")!!
        val saved = BitmapFactory.decodeFile(path)
        // The saved avatar is 512 by 512 whatever the source size, here 900 by 1600.
        assertEquals(512 to 512, saved.width to saved.height)

        // Hands the crop result back to Settings through the original request, as the system
        // would.
        shadowOf(settings).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        assertEquals(path, GlobalData.profileImagePath)
        // Exactly one overlay service start is expected, asking the bubble to change layout with
        // "1".
        val bubble = startedServices().single { it.component?.className == OverlayService::class.java.name }
        assertEquals("1", bubble.getStringExtra("CHANGE_LAYOUT"))
    }

    @Test
    fun cropFrameFollowsTheDraggedCornerWithinBounds() {
        // Built without an intent. Only the overlay view is exercised.
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java).setup().get()
        val overlay = crop.requireViewById<CropOverlayView>(R.id.cropOverlayView)
        // Made visible and laid out by idling, so the crop rectangle exists before it is read.
        overlay.visibility = View.VISIBLE
        shadowOf(Looper.getMainLooper()).idle()
        // The first rectangle is kept. The first two drags start from its corners.
        val start = overlay.getCropRect()
        fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
            // Down, move and up share one timestamp and carry no meta state. Only their positions
            // matter to the overlay.
            val t = SystemClock.uptimeMillis()
            for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY)))
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // The top-left corner dragged past the edge stops at the edge.
        drag(start.left, start.top, -50f, -50f)
        assertEquals(0f, overlay.getCropRect().left)
        assertEquals(0f, overlay.getCropRect().top)
        // The bottom-right corner dragged onto the other corner keeps the smallest size.
        drag(start.right, start.bottom, 0f, 0f)
        assertEquals(overlay.minSize, overlay.getCropRect().width())
        assertEquals(overlay.minSize, overlay.getCropRect().height())
        // A touch away from the corners moves nothing.
        val before = overlay.getCropRect()
        // The frame now spans 0 to minSize. A point 100 px past the view's centre is away from all
        // its corners.
        drag(overlay.width / 2f + 100, overlay.height / 2f + 100, 5f, 5f)
        assertEquals(before, overlay.getCropRect())
        // The far corner goes no further than the view.
        drag(overlay.minSize, overlay.minSize, overlay.width + 80f, overlay.height + 80f)
        assertEquals(overlay.width.toFloat(), overlay.getCropRect().right)
        assertEquals(overlay.height.toFloat(), overlay.getCropRect().bottom)
    }

    @Test
    fun userGuideOpensFromHelp() {
        // The service gets CHANGE_LAYOUT "HUONG_DAN" with LAYOUT_TYPE "1", the help request that
        // opens the guide.
        val service = Robolectric.buildService(OverlayService::class.java,
            Intent(app, OverlayService::class.java).putExtra("CHANGE_LAYOUT", "HUONG_DAN").putExtra("LAYOUT_TYPE", "1")).create()
        // Empties the activity queue so that only the guide started by the command is left.
        startedActivities()
        // Delivers the intent given to buildService, with flags 0 and start id 1.
        service.startCommand(0, 1)
        val opened = startedActivities().single { it.component?.className == UserGuideActivity::class.java.name }
        val guide = Robolectric.buildActivity(UserGuideActivity::class.java, opened).setup().get()

        // System bars take 24 px at the top and 48 px at the bottom. The bottom bar pads by the 48
        // px plus its extra dimension; an extra of 16 px would give 64.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(guide.findViewById(R.id.userGuideRoot), insets)
        assertEquals(48 + guide.resources.getDimensionPixelSize(R.dimen.guide_bottom_bar_extra),
            guide.requireViewById<View>(R.id.bottomBar).paddingBottom)

        // The full guide opens a view intent for the huongdan.html page, and the close button
        // finishes the activity.
        guide.requireViewById<View>(R.id.btnFullGuide).performClick()
        assertTrue(startedActivities().single().data.toString().endsWith("/huongdan.html"))
        guide.requireViewById<View>(R.id.btnCloseGuide).performClick()
        assertTrue(guide.isFinishing)
        // Destroys the service so it does not outlive the test.
        service.destroy()
    }

    @Test
    fun logLinesReachTheFileThatTheReportSends() {
        // On the phone the public folders lie in the external storage, which FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        // MediaStore content URIs use the "media" authority, so the app's Downloads calls reach
        // this provider.
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, "media")
        signIn("debug.user@mail.example")
        val settings = openSettings()
        val logSwitch = settings.requireViewById<SwitchCompat>(R.id.switchCreateLogFile)
        // The finally block turns logging off even when the wait fails, so later tests do not keep
        // writing to the file.
        try {
            logSwitch.performClick()
            Logger.logMessage("Test", "dòng nhật ký để gửi")
            // Writing happens off the main thread. The wait ends once any row's file holds the
            // message.
            settle { downloads.rows.any { downloads.file(it).readText().contains("dòng nhật ký để gửi") } }
        } finally {
            if (logSwitch.isChecked) logSwitch.performClick()
        }
        // Exactly one log file was created, and its name carries the app prefix.
        val logFile = downloads.file(downloads.rows.single())
        assertTrue(logFile.name.startsWith("MyAssistant_"))

        // Send Report shows a list of log files. The first entry must be this file, and clicking
        // it selects it before OK.
        settings.requireViewById<View>(R.id.btnSendReport).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(logFile.name, picker.listView.adapter.getItem(0))
        picker.listView.performItemClick(null, 0, 0)
        // Empties the queue so that the chooser started by OK is the only activity left.
        startedActivities()
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The chooser's EXTRA_INTENT holds the mail. Its single stream is the log file served
        // under the FileProvider "downloads" path.
        val mail = startedActivities().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals(Uri.parse("content://${app.packageName}.fileprovider/downloads/${logFile.name}"),
            mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single())
    }

    @Test
    fun logsOlderThanThirtyDaysAreCleanedAtStart() {
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, "media")
        // DATE_ADDED is in seconds, so ages are counted in 86400-second days.
        val now = System.currentTimeMillis() / 1000
        // 31 days old with the app prefix: expected to be deleted. The 29-day file is kept for
        // age, and the 40-day notes.txt is kept because its name lacks the prefix.
        val old = downloads.add("MyAssistant_20200101_000000.txt", now - 31 * 86400)
        val recent = downloads.add("MyAssistant_20200201_000000.txt", now - 29 * 86400)
        val other = downloads.add("notes.txt", now - 40 * 86400)
        // Re-runs the application's start code, where the cleanup happens.
        app.onCreate()
        assertTrue(!old.exists() && recent.exists() && other.exists())
        // Three rows less the one deleted leaves two.
        assertEquals(2, downloads.rows.size)
    }

    @Test
    fun uncaughtExceptionLeavesACrashLogThatSettingsSends() {
        var fileBeforePrevious: Array<File>? = null
        // The test's handler stands in for the default one. When called, it lists the crash
        // directory, so it sees what CrashHandler wrote before passing the exception on.
        CrashHandler.defaultHandler = Thread.UncaughtExceptionHandler { _, _ ->
            fileBeforePrevious = CrashHandler.getCrashDirectory(app).listFiles()
        }
        // join waits for the thread to die, which happens after the handler has run on it.
        Thread { throw IllegalStateException("hỏng") }.apply { start(); join() }
        // Exactly one crash file exists, and it holds the exception's message.
        val crashLog = fileBeforePrevious!!.single()
        assertTrue(crashLog.readText().contains("hỏng"))

        val settings = openSettings()
        val info = settings.requireViewById<TextView>(R.id.tvCrashInfo)
        // On opening, Settings shows the crash info naming this file.
        assertEquals(View.VISIBLE, info.visibility)
        assertTrue(info.text.contains(crashLog.name))
        // Empties the queue so that only the chooser from the send button is read.
        startedActivities()
        settings.requireViewById<View>(R.id.btnSendCrashLog).performClick()
        val mail = startedActivities().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The crash log is attached through the FileProvider "crash_logs" path as a single
        // EXTRA_STREAM.
        assertEquals(Uri.parse("content://${app.packageName}.fileprovider/crash_logs/${crashLog.name}"),
            mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
