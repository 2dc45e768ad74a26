/*
 * Tests MinioStore and SessionService directly for device "me", without the screen. leaseBy seeds
 * meta.json with a lease held by a chosen device until a chosen instant, so a test can stage
 * another device's claim. Together the tests check lease refusal and renewal, the stale-parent and
 * lease checks at end, path escape on download, replacement of the live folder, and how history is
 * grouped and pruned.
 */
package com.ixlavel.app.protocol

import com.ixlavel.app.keys
import com.ixlavel.app.put
import com.ixlavel.app.text
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MinioStandIn

/** The lease, session and bucket rules that the jobs rest on, against the MinIO stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh server and store,
     * closed in tearDown.
     */
    private val minio = MinioStandIn()
    private val store = MinioStore(minio.endpoint, minio.bucket, minio.accessKey, minio.secretKey)
    /**
     * The service runs as device "me", the holder the lease assertions compare with.
     */
    private val service = SessionService(RuntimeEnvironment.getApplication(), store, "me")

    @After fun tearDown() = minio.close()

    private fun leaseBy(holder: String, expiresAt: Instant) =
        store.putMeta("g", Meta.empty("g").copy(lease = Lease(holder, expiresAt.toString(), "old")))

    @Test fun leaseHeldByAnotherDeviceRefusesUntilItExpires() {
        // A future lease held by another device must block acquisition with lease_held, naming the
        // holder.
        leaseBy("other", Instant.now().plusSeconds(600))
        val e = assertThrows(IllegalStateException::class.java) { service.acquireLease("g") }
        assertTrue(e.message!!.startsWith("lease_held: held by other"))
        // While its own lease is still valid, acquiring again must succeed with a new session id.
        leaseBy("me", Instant.now().plusSeconds(600))
        assertNotEquals("old", service.acquireLease("g").lease!!.sessionId)
        // An expired lease held by another device must no longer block.
        leaseBy("other", Instant.now().minusSeconds(600))
        assertEquals("me", service.acquireLease("g").lease!!.holder)
    }

    @Test fun endWithoutALocalSessionIsAConfigError() {
        val e = assertThrows(IllegalStateException::class.java) { service.end("g", tmp.newFolder()) }
        assertEquals("config_error: no local session", e.message)
    }

    @Test fun endOnAStaleParentIsRefusedUnlessForced() {
        val native = tmp.newFolder()
        minio.put("games/g/live/save.dat", "v1")
        service.start("g", native)
        // Changing liveHash after start means the live state this device started from is no longer
        // current.
        store.putMeta("g", store.getMeta("g")!!.copy(liveHash = "changed elsewhere"))
        File(native, "save.dat").writeText("v2")
        val e = assertThrows(IllegalStateException::class.java) { service.end("g", native) }
        assertTrue(e.message!!.startsWith("stale_wip:"))
        // forceHash = true must get past the stale check, and the new liveHash must be the tree
        // hash of the one local file.
        val meta = service.end("g", native, forceHash = true)
        assertEquals(HashUtil.treeHash(mapOf("save.dat" to HashUtil.sha256Bytes("v2".toByteArray()))), meta.liveHash)
    }

    @Test fun endAfterAnotherDeviceTookTheLeaseIsRefused() {
        val native = tmp.newFolder()
        minio.put("games/g/live/save.dat", "v1")
        service.start("g", native)
        // Another device takes the lease between start and end.
        leaseBy("other", Instant.now().plusSeconds(600))
        File(native, "save.dat").writeText("v2")
        val e = assertThrows(IllegalStateException::class.java) { service.end("g", native) }
        assertTrue(e.message!!.startsWith("lease_held: held by other"))
        // The refused end must leave the other device's lease and the v1 live file untouched.
        assertEquals("other", store.getMeta("g")!!.lease!!.holder)
        assertEquals("v1", minio.text("games/g/live/save.dat"))
    }

    @Test fun downloadLiveRefusesKeysOutsideTheFolder() {
        // The key games/g/live/../x resolves to tmp/x, outside tmp/dest.
        minio.put("games/g/live/../x", "escape")
        val dest = File(tmp.root, "dest")
        assertThrows(IllegalArgumentException::class.java) { store.downloadLive("g", dest) }
        // The refusal must come before any write, so tmp/x never appears.
        assertFalse(File(tmp.root, "x").exists())
    }

    @Test fun liveHoldsExactlyTheKeptOrSnapshotFiles() {
        minio.put("games/g/live/a", "a")
        minio.put("games/g/live/dir/b", "b")
        // Keeping only dir/b must delete a and leave nothing else in live.
        store.deleteLiveNotIn("g", setOf("dir/b"))
        assertEquals(listOf("dir/b"), store.listLive("g"))
        minio.put("games/g/history/dev/20240101T000000Z/c", "c")
        // Live must then hold exactly the entry's files, so c replaces dir/b.
        store.copyHistoryToLive("g", "dev/20240101T000000Z")
        assertEquals(listOf("c"), store.listLive("g"))
    }

    @Test fun historyIsGroupedByEntryAndPrunedToTheNewest() {
        for (ts in listOf("20240101T000000Z", "20240102T000000Z", "20240103T000000Z")) {
            minio.put("games/g/history/me/$ts/a", ts)
            minio.put("games/g/history/me/$ts/dir/b", ts)
        }
        minio.put("games/g/history/other/20230101T000000Z/a", "x")
        // A key directly under history, with no device/timestamp level, must not be listed as an
        // entry.
        minio.put("games/g/history/loose", "x")
        // Keep the two newest of me's three entries: 20240101 goes, leaving 2 entries × 2 files =
        // 4 keys.
        store.pruneDeviceHistory("g", "me", 2)
        // Entries are expected in descending string order of device/timestamp, so "other" comes
        // before "me" despite its older timestamp.
        assertEquals(listOf("other/20230101T000000Z", "me/20240103T000000Z", "me/20240102T000000Z"),
            store.listHistory("g"))
        assertEquals(4, minio.keys().count { it.startsWith("games/g/history/me/") })
    }
}
