/*
 * Robolectric tests of the in-app update. They cover SettingsActivity's manual check, the startup
 * check run from MyApp's heavy init, and UpdatePromptActivity's download, whose file
 * StandaloneApkUpdateGateway keeps. A local StandinServer offers a version code and an APK body,
 * directly or behind a Drive share link. waitUntil pumps the main looper while checks and
 * downloads run elsewhere. startedActivities() drains the started intents, so each assertion sees
 * only launches since the last drain.
 */
package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandinServer
import vn.ixlavel.myassistant.update.StandaloneApkUpdateGateway

/** Issue 15: the app checks its update server, downloads the newer APK and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app get() = ApplicationProvider.getApplicationContext<MyApp>()
    private lateinit var server: StandinServer

    @Before
    fun setUp() {
        server = StandinServer.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun waitUntil(what: String, done: () -> Boolean) {
        // Twenty seconds of real time, looper time advancing 10 ms per try.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    /** A zip archive of APK size, as the update server holds it. */
    private fun apk(): ByteArray {
        // One 4096-byte entry of seeded random bytes. Random data barely compresses, so the
        // archive stays above 4 KB, past the 1024-byte check below, and starts with the zip
        // signature.
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(ByteArray(4096).also { java.util.Random(7).nextBytes(it) })
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    /**
     * Each call removes the intents it returns from the shadow's queue.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun checkByHand_newerVersionShowsThePrompt_sameVersionIsUpToDate_noManifestFails() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Drops whatever setup() started.
        startedActivities()
        val button = settings.findViewById<Button>(R.id.btnCheckUpdate)

        server.update.offer("47", apk())
        button.performClick()
        // The button stays disabled while a check runs and is enabled again when it ends.
        waitUntil("the prompt") { button.isEnabled }
        val prompt = startedActivities().single { it.component?.className == UpdatePromptActivity::class.java.name }
        // The offered 47 counts as newer, so the prompt opens with that version code and its
        // message.
        assertEquals(47L, prompt.getLongExtra(UpdatePromptActivity.EXTRA_VERSION_CODE, 0))
        assertEquals(app.getString(R.string.app_update_available_message, "47"), prompt.getStringExtra(UpdatePromptActivity.EXTRA_MESSAGE))

        server.update.offer("46", apk())
        button.performClick()
        waitUntil("the answer") { button.isEnabled }
        assertEquals(app.getString(R.string.app_update_up_to_date), ShadowToast.getTextOfLatestToast())

        // A 404 for the version manifest shows the failure toast and opens no prompt.
        server.route("/assitant-version.json", StandinServer.fixed(404, "text/plain", "gone"))
        button.performClick()
        waitUntil("the answer") { button.isEnabled }
        assertEquals(app.getString(R.string.app_update_check_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(startedActivities().none { it.component?.className == UpdatePromptActivity::class.java.name })
    }

    /** What AppUpdateManager.showUpdate starts for the version the server offered. */
    private fun openPrompt(): UpdatePromptActivity {
        // Runs the startup check and builds the single prompt it starts.
        AppUpdateManager.checkOnStartup(app)
        waitUntil("the start check") { !AppUpdateManager.startupRunning.get() }
        val intent = startedActivities().single { it.component?.className == UpdatePromptActivity::class.java.name }
        val prompt = Robolectric.buildActivity(UpdatePromptActivity::class.java, intent).setup().get()
        // Drains the activities-for-result the prompt started during setup, so the tests below see
        // only what their press starts.
        while (shadowOf(prompt).nextStartedActivityForResult != null) continue
        return prompt
    }

    private fun UpdatePromptActivity.press(id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        // Buttons are found on the last dialog that is still showing.
        val dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }
        dialog.findViewById<Button>(id).performClick()
    }

    @Test
    fun download_storesTheApk_thenAsksForUnknownSourcesBeforeInstalling() {
        server.update.offer("47", apk())
        val prompt = openPrompt()
        // Without install permission, the prompt first opens the unknown-sources screen for this
        // package.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        prompt.press(R.id.btnUpdateNow)
        waitUntil("the permission screen") { shadowOf(prompt).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(prompt).nextStartedActivityForResult
        assertEquals(permission.intent.toString(), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.action)
        assertEquals("package:${app.packageName}", permission.intent.dataString)
        // The APK is already stored, above 1024 bytes, when permission is asked.
        assertTrue(StandaloneApkUpdateGateway.getApkFile(app).length() > 1024)
    }

    @Test
    fun download_tooSmallOrNotAnArchive_failsWithItsMessage() {
        // Installs are allowed, so each failure comes from the body itself.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Two bad bodies: 102 bytes starting with "PK", and 4096 bytes of 'x' with no zip
        // signature. Each shows the failure toast, leaves no file and starts nothing.
        for (body in listOf("PK".toByteArray() + ByteArray(100), ByteArray(4096) { 'x'.code.toByte() })) {
            server.update.offer("47", body)
            val prompt = openPrompt()
            prompt.press(R.id.btnUpdateNow)
            waitUntil("the download to end") { prompt.isFinishing }
            assertEquals(app.getString(R.string.app_update_download_failed), ShadowToast.getTextOfLatestToast())
            assertFalse(StandaloneApkUpdateGateway.getApkFile(app).exists())
            assertNull(shadowOf(prompt).nextStartedActivity)
        }
    }

    @Test
    fun later_justCloses() {
        server.update.offer("47", apk())
        val prompt = openPrompt()
        prompt.press(R.id.btnUpdateLater)
        assertTrue(prompt.isFinishing)
        // No Drive download was requested.
        assertNull(server.update.lastDriveQuery)
    }

    /** Music plays on the phone: a 30 s silent WAV file. */
    private fun playMusic(): MyPlayer {
        val seconds = 30
        // 8000 samples per second × 2 bytes × 30 s gives 480000 bytes of PCM. The 44-byte WAV
        // header declares mono PCM at 8000 Hz, a byte rate of 16000, a block align of 2 and 16
        // bits per sample.
        val pcm = 8000 * 2 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm).array()
        val file = File(app.cacheDir, "silence.wav").apply { writeBytes(header + ByteArray(pcm)) }
        val player = MyPlayer.getInstance(app)
        player.playSong(Song("Im lặng", "Thử", "Thử", seconds * 1000L, 0, file.absolutePath))
        waitUntil("the music to play") { player.player.isPlaying }
        return player
    }

    /** A new process: the app's heavy init has not run yet. */
    private fun newProcess() {
        // Clearing MyApp's static flag by reflection lets ensureHeavyInit run its work again, as
        // in a new process.
        MyApp::class.java.getDeclaredField("heavyInitStarted").apply { isAccessible = true }
            .let { (it.get(null) as AtomicBoolean).set(false) }
    }

    private fun prompts() = startedActivities().count { it.component?.className == UpdatePromptActivity::class.java.name }

    @Test
    fun startCheck_runsOnceAfterTheStart_notWhileMusicPlays() {
        server.update.offer("47", apk())
        newProcess()
        val player = playMusic()
        MyApp.ensureHeavyInit("test")
        waitUntil("the start check") { !AppUpdateManager.startupRunning.get() }
        // While music plays, the startup check opens no prompt.
        assertEquals(0, prompts())

        player.player.stop()
        newProcess()
        MyApp.ensureHeavyInit("test")
        waitUntil("the start check") { !AppUpdateManager.startupRunning.get() }
        // Once the music stops, one prompt opens. The later call in the same process adds none;
        // the count is 0 because prompts() drains.
        assertEquals(1, prompts())
        MyApp.ensureHeavyInit("again")
        waitUntil("the start check") { !AppUpdateManager.startupRunning.get() }
        assertEquals(0, prompts())
    }

    @Test
    fun driveShareLinks_areDownloadedFromTheDirectUrl() {
        // A /file/d/{id}/view link and a uc?id= link both download from the file id with
        // export=download&confirm=t.
        for ((link, id) in listOf("https://drive.google.com/file/d/1AbC-xyz_9/view?usp=sharing" to "1AbC-xyz_9",
                "https://drive.google.com/uc?export=download&id=9ZyX" to "9ZyX")) {
            server.update.offer("47", link, apk())
            val prompt = openPrompt()
            prompt.press(R.id.btnUpdateNow)
            waitUntil("the download") { server.update.lastDriveQuery == "id=$id&export=download&confirm=t" }
            waitUntil("the download to end") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_update_downloaded) }
            // Reset so the next round waits for its own toast.
            ShadowToast.reset()
        }
    }
}
