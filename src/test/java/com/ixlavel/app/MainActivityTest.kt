/*
 * Robolectric tests that drive MainActivity only through its views: fields are found by hint,
 * buttons by label, and the status line is polled until it stops ending in an ellipsis. Each test
 * starts a fresh in-process server and a temporary native folder. It then configures the screen
 * with one game, g1, pointing at that folder. Finally it checks the status text, the bucket's keys
 * and contents, the meta.json record and the folder's files.
 */
package com.ixlavel.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.ixlavel.app.protocol.HashUtil
import com.ixlavel.app.protocol.Meta
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MinioStandIn

/** Each job run from the screen, as a user would, against the MinIO stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var minio: MinioStandIn
    private lateinit var native: File

    @Before fun setUp() {
        minio = MinioStandIn()
        native = tmp.newFolder("native")
    }

    @After fun tearDown() = minio.close()

    /**
     * setup() runs create, start and resume, so onCreate has built the views and launched the
     * collectors.
     */
    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A depth-first walk that returns the view itself and then every descendant, parents before
     * children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * android.R.id.content is the frame holding the ScrollView that MainActivity set as its
     * content.
     */
    private fun Activity.all() = views(findViewById<View>(android.R.id.content)!!)

    /**
     * single throws unless exactly one EditText has this hint, so a renamed label fails the test.
     */
    private fun Activity.field(hint: String) =
        all().filterIsInstance<EditText>().single { it.hint == hint }

    private fun Activity.click(text: String) =
        all().filterIsInstance<Button>().single { it.text == text }.performClick()

    /** The status line once the running job has finished. */
    private fun Activity.status(): String {
        // The status view is the last view whose class is exactly TextView. The class check skips
        // EditText and Button, which extend TextView, and the games error line comes earlier in
        // the tree.
        val view = all().last { it.javaClass == TextView::class.java } as TextView
        // Up to 600 rounds of 50 ms, about 30 seconds. Each round runs pending main-looper tasks
        // so the status collector can update the view, then checks whether the job has finished.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            // A status ending in "…" is taken to mean a job is still running.
            if (!view.text.endsWith("…")) return view.text.toString()
            Thread.sleep(50)
        }
        error("job still running: ${view.text}")
    }

    /** The screen set up for the stand-in with one game, saved and selected. */
    private fun configured(nativePath: String = native.path): Activity = launch().apply {
        field("Endpoint URL").setText(minio.endpoint)
        field("Bucket").setText(minio.bucket)
        field("Access key").setText(minio.accessKey)
        field("Secret key").setText(minio.secretKey)
        field("Games JSON").setText("""[{"id":"g1","name":"Game One","nativePath":"$nativePath"}]""")
        click("Save")
        click("Game One")
    }

    private fun meta() = Meta.fromJson(minio.text("games/g1/meta.json")!!)

    @Test fun settingsSurviveANewActivity() {
        // The device id made at first load must reappear unchanged in a second activity, along
        // with the saved endpoint, the secret key and the region default.
        val deviceId = configured().field("Device id").text.toString()
        val again = launch()
        assertEquals(minio.endpoint, again.field("Endpoint URL").text.toString())
        assertEquals(minio.secretKey, again.field("Secret key").text.toString())
        assertEquals("us-east-1", again.field("Region").text.toString())
        assertTrue(deviceId.isNotBlank())
        assertEquals(deviceId, again.field("Device id").text.toString())
    }

    @Test fun gamesAreListedAndMalformedJsonShowsItsError() {
        val screen = configured()
        assertTrue(screen.all().any { it is RadioButton && it.text == "Game One" })
        // This game has no id. After Save the old radio button must be gone and the error line
        // must mention id.
        screen.field("Games JSON").setText("""[{"name":"no id"}]""")
        screen.click("Save")
        assertTrue(screen.all().none { it is Button && it.text == "Game One" })
        assertTrue(screen.all().any { it is TextView && it.text.startsWith("error: ") && "id" in it.text })
    }

    @Test fun doctorProbesTheBucket() {
        val screen = configured()
        screen.click("Doctor")
        // The expected status is probe_ok followed by the SHA-256 of the probe text, and the
        // bucket must end with no keys.
        assertEquals("probe_ok " + HashUtil.sha256Bytes("ixlavel-probe\n".toByteArray()), screen.status())
        assertEquals(emptyList<String>(), minio.keys())
    }

    @Test fun startDownloadsLiveIntoTheNativeFolder() {
        minio.put("games/g1/live/slot/save.dat", "live save")
        val screen = configured()
        screen.click("Start")
        val deviceId = screen.field("Device id").text.toString()
        // The status includes the lease's data-class toString, so it begins "Lease(holder="
        // followed by this device's id.
        assertTrue(screen.status().startsWith("Started g1; lease=Lease(holder=$deviceId,"))
        assertEquals("live save", File(native, "slot/save.dat").readText())
        assertEquals(deviceId, meta().lease?.holder)
    }

    @Test fun endUploadsHistoryAndLiveAndReleasesTheLease() {
        val screen = configured()
        screen.click("Start")
        screen.status()
        File(native, "save.dat").writeText("played")
        screen.click("End")
        // The expected live hash is treeHash of the single pair save.dat → SHA-256 of "played".
        val hash = HashUtil.treeHash(mapOf("save.dat" to HashUtil.sha256Bytes("played".toByteArray())))
        assertEquals("Ended g1; live=$hash", screen.status())
        assertEquals("played", minio.text("games/g1/live/save.dat"))
        val deviceId = screen.field("Device id").text.toString()
        // History keys take the form history/<device>/<UTC yyyyMMddTHHmmssZ>/<path>. The timestamp
        // is matched by pattern because it depends on the clock.
        assertTrue(minio.keys().any { it.matches(Regex("games/g1/history/$deviceId/\\d{8}T\\d{6}Z/save.dat")) })
        assertNull(meta().lease)
        assertEquals(hash, meta().liveHash)
    }

    @Test fun historyListsSnapshots() {
        minio.put("games/g1/history/dev1/20240101T000000Z/a.dat", "a")
        minio.put("games/g1/history/dev1/20240101T000000Z/b.dat", "b")
        minio.put("games/g1/history/dev2/20240202T000000Z/a.dat", "a")
        val screen = configured()
        screen.click("History")
        assertEquals("history 2 entries", screen.status())
        // dev1's two files form one entry, giving 2 entries. They are expected newest first, as
        // the last two buttons on screen, because the history buttons come after all the action
        // buttons.
        assertEquals(listOf("dev2/20240202T000000Z", "dev1/20240101T000000Z"),
            screen.all().filterIsInstance<Button>().map { it.text.toString() }.takeLast(2))
    }

    @Test fun restoreCopiesTheChosenSnapshotIntoLiveAndTheNativeFolder() {
        minio.put("games/g1/history/dev1/20240101T000000Z/save.dat", "old")
        minio.put("games/g1/live/save.dat", "new")
        val screen = configured()
        screen.click("History")
        screen.status()
        // The history button's label is the entry id that restore receives.
        screen.click("dev1/20240101T000000Z")
        val hash = HashUtil.treeHash(mapOf("save.dat" to HashUtil.sha256Bytes("old".toByteArray())))
        assertEquals("Restored dev1/20240101T000000Z; live=$hash", screen.status())
        assertEquals("old", minio.text("games/g1/live/save.dat"))
        assertEquals("old", File(native, "save.dat").readText())
        // After restore, the lease must be held by this device.
        assertEquals(screen.field("Device id").text.toString(), meta().lease?.holder)
    }

    @Test fun statusShowsLiveLeaseAndSession() {
        val screen = configured()
        screen.click("Start")
        screen.status()
        screen.click("Status")
        val lines = screen.status().lines()
        // Line one must be live=null, since nothing was uploaded. Line two is the lease and line
        // three the session JSON with game_id g1.
        assertEquals("live=null", lines[0])
        assertTrue(lines[1].startsWith("lease=Lease(holder=${screen.field("Device id").text}"))
        assertTrue(lines[2].startsWith("session={") && "\"game_id\":\"g1\"" in lines[2])
    }

    @Test fun startWithoutNativePathIsRefused() {
        val screen = configured(nativePath = "")
        screen.click("Start")
        // An empty native path must stop Start before anything reaches the bucket.
        assertEquals("error: Set native save path for g1", screen.status())
        assertEquals(emptyList<String>(), minio.keys())
    }
}
