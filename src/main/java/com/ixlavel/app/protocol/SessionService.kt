/*
 * Keeps a game's save directory in step with a remote store, using a lease in the store's meta so
 * that only one device edits at a time. start and restore take the lease, download LIVE into a
 * per-game WIP directory, copy it into the native directory and write a local session JSON. end
 * needs that session file. It snapshots the native directory into WIP, checks the lease and the
 * parent hash, uploads to history and LIVE, rewrites meta without a lease, and removes the session
 * and WIP. The WIP directory is wiped at the start of every operation that uses it, so calls for
 * one game must not overlap.
 */
package com.ixlavel.app.protocol

import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * High-level session operations working directly on a native save directory.
 */
class SessionService(
    private val context: Context,
    private val store: MinioStore,
    private val deviceId: String,
    private val leaseTtlHours: Long = 6L,
) {
    /**
     * Both getters call mkdirs on every access, so the directories are recreated even if they were
     * deleted.
     */
    private val sessionsDir: File get() = File(context.filesDir, "sessions").also { it.mkdirs() }
    private val wipRoot: File get() = File(context.filesDir, "wip").also { it.mkdirs() }

    /**
     * With no stored meta, Meta.empty is used, so the first acquisition creates the game's meta.
     */
    fun acquireLease(gameId: String, versions: Int = 5): Meta {
        val meta = store.getMeta(gameId) ?: Meta.empty(gameId, versions)
        val existing = meta.lease
        // A lease already held by this device is renewed rather than refused.
        if (existing.isActive && existing?.holder != deviceId) {
            throw IllegalStateException(
                "lease_held: held by ${existing?.holder} until ${existing?.expiresAt}"
            )
        }
        val lease = Meta.newLease(deviceId, leaseTtlHours)
        val updated = meta.copy(lease = lease, versionsToKeep = versions)
        store.putMeta(gameId, updated)
        // Re-read to confirm no other device overwrote the lease meanwhile
        val verify = store.getMeta(gameId)
        if (verify?.lease?.holder != deviceId) {
            throw IllegalStateException("lease_held: lost race")
        }
        // The re-read meta is returned, so callers see the lease's sessionId as the store holds
        // it.
        return verify
    }

    /**
     * Acquire lease, download LIVE into a temp WIP, and copy into [nativeRoot].
     */
    fun start(gameId: String, nativeRoot: File, versions: Int = 5): Meta {
        val meta = acquireLease(gameId, versions)
        // The directory is wiped first so that files left from an earlier run are not copied into
        // nativeRoot.
        val wip = File(wipRoot, gameId).apply { if (exists()) deleteRecursively(); mkdirs() }
        val checksums = store.downloadLive(gameId, wip)

        // Files are only added or overwritten, so files in nativeRoot that LIVE lacks are kept.
        copyTree(wip, nativeRoot)

        // The hash stored in meta takes precedence. Without it, the downloaded checksums are
        // hashed. It stays null when LIVE is empty and meta has no hash.
        val parentHash = meta.liveHash
            ?: if (checksums.isNotEmpty()) HashUtil.treeHash(checksums) else null
        val session = JSONObject()
            .put("game_id", gameId)
            .put("parent_live_hash", parentHash)
            .put("session_id", meta.lease?.sessionId)
            .put("started_at", Instant.now().toString())
            .put("device_id", deviceId)
            .put("native_root", nativeRoot.absolutePath)
        writeSession(gameId, session)
        return meta
    }

    /**
     * Hash native_root, upload to history by device, promote to LIVE.
     */
    fun end(gameId: String, nativeRoot: File, forceHash: Boolean = false): Meta {
        val session = readSession(gameId)
            ?: throw IllegalStateException("config_error: no local session")
        // JSONObject.put with null removes the key, so isNull covers both a missing key and JSON
        // null.
        val parent = if (session.isNull("parent_live_hash")) null else session.optString("parent_live_hash")

        val wip = File(wipRoot, gameId).apply { if (exists()) deleteRecursively(); mkdirs() }
        copyTree(nativeRoot, wip)
        val checksums = checksumTree(wip)
        val wipHash = if (checksums.isEmpty()) null else HashUtil.treeHash(checksums)

        val meta = store.getMeta(gameId) ?: Meta.empty(gameId)
        // The lease must still be this session's; another device may have taken it after expiry.
        if (meta.lease?.holder != deviceId || meta.lease.sessionId != session.optString("session_id")) {
            throw IllegalStateException(
                "lease_held: held by ${meta.lease?.holder} until ${meta.lease?.expiresAt}"
            )
        }
        // For example, parent "a" against live "b" throws. The check is skipped with forceHash or
        // when either hash is null.
        if (!forceHash && meta.liveHash != null && parent != null && meta.liveHash != parent) {
            throw IllegalStateException(
                "stale_wip: parent ${parent} != live ${meta.liveHash}"
            )
        }

        val ts = MinioStore.isoTs()
        // The history snapshot is uploaded before LIVE is overwritten, and deleteLiveNotIn then
        // removes LIVE objects absent from WIP, so LIVE mirrors WIP exactly.
        store.uploadTree(gameId, "history", "$deviceId/$ts", wip)
        store.uploadTree(gameId, "live", "", wip)
        store.deleteLiveNotIn(gameId, checksums.keys)

        val updated = meta.copy(
            liveHash = wipHash,
            fileChecksums = checksums,
            lease = null,
            updatedAt = Instant.now().toString(),
            updatedBy = deviceId,
        )
        // Meta is written only after the uploads; setting lease to null releases the lock for
        // other devices.
        store.putMeta(gameId, updated)
        store.pruneDeviceHistory(gameId, deviceId, updated.versionsToKeep)

        File(sessionsDir, "$gameId.json").delete()
        wip.deleteRecursively()
        return updated
    }

    fun history(gameId: String): List<String> = store.listHistory(gameId)

    /**
     * Restore LIVE from [deviceTs], then copy into [nativeRoot] and record a local session.
     */
    fun restore(gameId: String, deviceTs: String, nativeRoot: File, versions: Int = 5): Meta {
        acquireLease(gameId, versions)
        // LIVE is replaced before downloading, so WIP receives the restored version.
        store.copyHistoryToLive(gameId, deviceTs)
        val wip = File(wipRoot, gameId).apply { if (exists()) deleteRecursively(); mkdirs() }
        val checksums = store.downloadLive(gameId, wip)
        val liveHash = if (checksums.isEmpty()) null else HashUtil.treeHash(checksums)

        // Meta is re-read after acquireLease, so it still carries this device's lease, whose
        // sessionId goes into the session.
        val meta = (store.getMeta(gameId) ?: Meta.empty(gameId, versions)).copy(
            liveHash = liveHash,
            fileChecksums = checksums,
            updatedAt = Instant.now().toString(),
            updatedBy = deviceId,
        )
        store.putMeta(gameId, meta)

        copyTree(wip, nativeRoot)

        val session = JSONObject()
            .put("game_id", gameId)
            .put("parent_live_hash", liveHash)
            .put("session_id", meta.lease?.sessionId)
            .put("started_at", Instant.now().toString())
            .put("device_id", deviceId)
            .put("restored_from", deviceTs)
            .put("native_root", nativeRoot.absolutePath)
        writeSession(gameId, session)

        return meta
    }

    fun status(gameId: String): String {
        val meta = store.getMeta(gameId)
        val local = readSession(gameId)
        return "live=${meta?.liveHash}\nlease=${meta?.lease}\nsession=$local"
    }

    private fun writeSession(gameId: String, obj: JSONObject) {
        File(sessionsDir, "$gameId.json").writeText(obj.toString(2))
    }

    private fun readSession(gameId: String): JSONObject? {
        val f = File(sessionsDir, "$gameId.json")
        if (!f.exists()) return null
        return JSONObject(f.readText())
    }

    private fun copyTree(from: File, to: File) {
        if (!from.exists()) return
        to.mkdirs()
        // walkTopDown also yields the root itself; its relative path is empty, so dst is just the
        // target directory.
        from.walkTopDown().forEach { src ->
            val rel = src.relativeTo(from)
            val dst = File(to, rel.path)
            if (src.isDirectory) dst.mkdirs()
            else {
                dst.parentFile?.mkdirs()
                src.copyTo(dst, overwrite = true)
            }
        }
    }

    private fun checksumTree(root: File): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        root.walkTopDown().filter { it.isFile }.forEach { f ->
            val key = f.relativeTo(root).invariantSeparatorsPath
            out[key] = HashUtil.sha256File(f)
        }
        return out
    }
}
