/*
 * Converts a per-game metadata record (live hash, file checksums, optional lease, retention count,
 * update stamps) to and from indented JSON using org.json. fromJson fills in defaults for missing
 * fields, and newLease and isActive handle the lease's expiry timestamp against the current clock.
 */
package com.ixlavel.app.protocol

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

data class Meta(
    val schema: Int = 1,
    val gameId: String,
    val liveHash: String?,
    val fileChecksums: Map<String, String>,
    val lease: Lease?,
    val versionsToKeep: Int,
    val updatedAt: String?,
    val updatedBy: String?,
) {
    fun toJson(): String {
        val o = JSONObject()
        o.put("schema", schema)
        o.put("game_id", gameId)
        // org.json drops a key whose value is null, so a null liveHash, updatedAt or updatedBy
        // leaves that key out rather than writing null.
        o.put("live_hash", liveHash)
        val files = JSONObject()
        for ((k, v) in fileChecksums) files.put(k, v)
        o.put("file_checksums", files)
        // A null lease is written as an explicit JSON null, so the key stays present.
        if (lease != null) {
            o.put("lease", JSONObject()
                .put("holder", lease.holder)
                .put("expires_at", lease.expiresAt)
                .put("session_id", lease.sessionId))
        } else o.put("lease", JSONObject.NULL)
        o.put("versions_to_keep", versionsToKeep)
        o.put("updated_at", updatedAt)
        o.put("updated_by", updatedBy)
        // The output is indented by two spaces and ends with a newline.
        return o.toString(2) + "\n"
    }

    companion object {
        fun fromJson(text: String): Meta {
            val o = JSONObject(text)
            val files = mutableMapOf<String, String>()
            val fc = o.optJSONObject("file_checksums") ?: JSONObject()
            for (k in fc.keys()) files[k] = fc.getString(k)
            val leaseObj = o.optJSONObject("lease")
            // A lease that is missing or null yields null. A lease object that lacks holder,
            // expires_at or session_id makes getString throw.
            val lease = if (leaseObj != null && !o.isNull("lease"))
                Lease(leaseObj.getString("holder"), leaseObj.getString("expires_at"),
                    leaseObj.getString("session_id")) else null
            return Meta(
                schema = o.optInt("schema", 1),
                gameId = o.getString("game_id"),
                liveHash = if (o.isNull("live_hash")) null else o.optString("live_hash", null),
                fileChecksums = files,
                lease = lease,
                versionsToKeep = o.optInt("versions_to_keep", 5),
                updatedAt = if (o.isNull("updated_at")) null else o.optString("updated_at"),
                updatedBy = if (o.isNull("updated_by")) null else o.optString("updated_by"),
            )
        }

        fun empty(gameId: String, versions: Int = 5) = Meta(
            gameId = gameId, liveHash = null, fileChecksums = emptyMap(),
            lease = null, versionsToKeep = versions,
            updatedAt = Instant.now().toString(), updatedBy = null,
        )

        /**
         * With the default ttlHours of 6, the expiry is now plus 21600 seconds.
         */
        fun newLease(holder: String, ttlHours: Long = 6): Lease = Lease(
            holder,
            Instant.now().plusSeconds(ttlHours * 3600).toString(),
            UUID.randomUUID().toString(),
        )
    }
}

val Lease?.isActive: Boolean
    get() {
        if (this == null) return false
        // An unparseable expiry counts as inactive, and so does an expiry equal to the current
        // instant.
        return try { Instant.parse(expiresAt).isAfter(Instant.now()) } catch (e: Exception) { false }
    }
