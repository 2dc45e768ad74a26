/*
 * Wraps an S3-compatible bucket reached with path-style addressing, keeping each game's metadata
 * JSON, a live file tree and device/timestamp history snapshots under one key prefix per game.
 * Local directories move in and out through uploadTree and downloadLive, which both return
 * relative-path to SHA-256 maps built by HashUtil. listRels is the shared paginated lister: every
 * listing, restore and cleanup method goes through it, directly or via listLive. The only state is
 * the single client built at construction.
 */
package com.ixlavel.app.protocol

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.CopyObjectRequest
import com.amazonaws.services.s3.model.DeleteObjectRequest
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * S3-compatible (MinIO) store using path-style access. All objects live under
 * games/<gameId>/: meta.json, live/ and history/.
 */
class MinioStore(
    endpointUrl: String,
    private val bucket: String,
    accessKey: String,
    secretKey: String,
    region: String = "us-east-1",
) {
    /**
     * Path-style access puts the bucket name in the URL path rather than the hostname;
     * Regions.fromName throws for an unrecognised region name, so a bad region fails construction.
     */
    private val s3: AmazonS3 = AmazonS3Client(BasicAWSCredentials(accessKey, secretKey)).apply {
        setRegion(Region.getRegion(Regions.fromName(region)))
        setEndpoint(endpointUrl)
        setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
    }

    companion object {
        /**
         * Fixed-width UTC digits with literal T and Z, so string order matches time order.
         */
        fun isoTs(): String =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .withZone(ZoneOffset.UTC).format(Instant.now())
    }

    fun getMeta(gameId: String): Meta? {
        val key = "games/$gameId/meta.json"
        // The existence check turns a missing meta.json into null instead of an exception, at the
        // cost of a second request.
        if (!s3.doesObjectExist(bucket, key)) return null
        return Meta.fromJson(s3.getObjectAsString(bucket, key))
    }

    fun putMeta(gameId: String, meta: Meta) {
        val body = meta.toJson().toByteArray(Charsets.UTF_8)
        val md = ObjectMetadata().apply {
            contentLength = body.size.toLong()
            contentType = "application/json"
        }
        s3.putObject(PutObjectRequest(
            bucket, "games/$gameId/meta.json", ByteArrayInputStream(body), md))
    }

    fun listLive(gameId: String): List<String> {
        return listRels("games/$gameId/live/")
    }

    private fun listRels(prefix: String): List<String> {
        val out = mutableListOf<String>()
        var token: String? = null
        // Starts with a null token and keeps requesting pages while the listing reports
        // truncation.
        do {
            val req = ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix)
                .withContinuationToken(token)
            val res = s3.listObjectsV2(req)
            for (sum in res.objectSummaries) {
                // Keys ending in "/" are folder placeholders and are skipped; the prefix is
                // stripped, so "games/g1/live/a/b.txt" becomes "a/b.txt".
                if (!sum.key.endsWith("/")) out.add(sum.key.removePrefix(prefix))
            }
            token = if (res.isTruncated) res.nextContinuationToken else null
        } while (token != null)
        return out
    }

    /** Download the whole live prefix to destDir; returns rel → sha256. */
    fun downloadLive(gameId: String, destDir: File): Map<String, String> {
        destDir.mkdirs()
        val base = destDir.canonicalFile
        val result = mutableMapOf<String, String>()
        val prefix = "games/$gameId/live/"
        for (rel in listLive(gameId)) {
            val target = File(base, rel).canonicalFile
            // Canonical paths resolve "..", so a key such as "../x" that would land outside
            // destDir fails here before anything is written.
            require(target != base && target.toPath().startsWith(base.toPath())) {
                "object key outside live prefix: $rel"
            }
            target.parentFile?.mkdirs()
            s3.getObject(bucket, prefix + rel).objectContent.use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            // Hashed from the written file after its stream is closed, so the digest reflects what
            // is on disk.
            result[rel] = HashUtil.sha256File(target)
        }
        return result
    }

    /**
     * Upload every file under localDir to games/<gameId>/live (kind = "live")
     * or games/<gameId>/history/<extra> (kind = "history"); returns rel → sha256.
     */
    fun uploadTree(gameId: String, kind: String, extra: String, localDir: File): Map<String, String> {
        val prefix = when (kind) {
            "live" -> "games/$gameId/live"
            "history" -> "games/$gameId/history/$extra"
            else -> error("bad kind")
        }
        val result = mutableMapOf<String, String>()
        for (file in localDir.walkTopDown().filter { it.isFile }) {
            // invariantSeparatorsPath always uses "/", so these names match the relative keys
            // listLive returns and that deleteLiveNotIn compares against.
            val rel = file.relativeTo(localDir).invariantSeparatorsPath
            s3.putObject(bucket, "$prefix/$rel", file)
            result[rel] = HashUtil.sha256File(file)
        }
        return result
    }

    /** Delete live objects whose relative path is not in keep. */
    fun deleteLiveNotIn(gameId: String, keep: Set<String>) {
        for (rel in listLive(gameId)) {
            // With an empty keep set, every live object is deleted.
            if (rel !in keep) {
                s3.deleteObject(DeleteObjectRequest(bucket, "games/$gameId/live/$rel"))
            }
        }
    }

    /** Distinct "<device>/<ts>" entries under history/, sorted descending. */
    fun listHistory(gameId: String): List<String> {
        val prefix = "games/$gameId/history/"
        val entries = mutableSetOf<String>()
        for (rel in listRels(prefix)) {
            val parts = rel.split("/")
            // "devA/T1/saves/a.sav" yields "devA/T1"; a file sitting directly under history/ has
            // one segment and is ignored. The set collapses the many files of one snapshot into
            // one entry.
            if (parts.size >= 2) entries.add("${parts[0]}/${parts[1]}")
        }
        return entries.sortedDescending()
    }

    /**
     * Replace live/ with a server-side copy of history/<deviceTs>/; live/ is
     * cleared first.
     */
    fun copyHistoryToLive(gameId: String, deviceTs: String) {
        // Live is emptied first so files absent from the snapshot do not survive the restore.
        for (rel in listLive(gameId)) {
            s3.deleteObject(bucket, "games/$gameId/live/$rel")
        }
        val srcPrefix = "games/$gameId/history/$deviceTs/"
        for (rel in listRels(srcPrefix)) {
            // Server-side copy: object bytes never pass through this client.
            s3.copyObject(CopyObjectRequest(
                bucket, srcPrefix + rel, bucket, "games/$gameId/live/$rel"))
        }
    }

    /** Keep only the newest [keep] timestamps under history/<deviceId>/ and delete the rest. */
    fun pruneDeviceHistory(gameId: String, deviceId: String, keep: Int) {
        val prefix = "games/$gameId/history/$deviceId/"
        // With timestamps T3, T2, T1 and keep = 2, only T1's objects are deleted; keep = 0 deletes
        // all, and a negative keep makes drop throw.
        val timestamps = listRels(prefix).map { it.substringBefore("/") }
            .toSet().sortedDescending()
        for (ts in timestamps.drop(keep)) {
            for (rel in listRels("$prefix$ts/")) {
                s3.deleteObject(bucket, "$prefix$ts/$rel")
            }
        }
    }

    /** Write, read back and delete a probe object; returns the sha256 of its body. */
    fun probe(): String {
        val key = "games/_probe/ping-${isoTs()}.txt"
        val body = "ixlavel-probe\n".toByteArray(Charsets.UTF_8)
        val md = ObjectMetadata().apply { contentLength = body.size.toLong() }
        s3.putObject(PutObjectRequest(bucket, key, ByteArrayInputStream(body), md))
        // The body is read back as a string and re-encoded so it can be compared byte for byte
        // with what was sent.
        val echoed = s3.getObjectAsString(bucket, key).toByteArray(Charsets.UTF_8)
        s3.deleteObject(bucket, key)
        // The check runs after the delete, so the probe object is removed whether or not the
        // comparison passes.
        require(echoed.contentEquals(body)) { "probe mismatch — check NGINX buffering" }
        return HashUtil.sha256Bytes(body)
    }
}
