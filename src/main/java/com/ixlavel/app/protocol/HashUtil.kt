/*
 * Turns bytes into SHA-256 digests written as lowercase hex. sha256File reads the file in 64 KiB
 * chunks, so a large save is never held whole in memory. treeHash digests a canonical
 * "path\tdigest\n" text built from the pairs.
 */
package com.ixlavel.app.protocol

import java.io.File
import java.security.MessageDigest

/** Lowercase hex SHA-256 of files, byte arrays and whole trees. */
object HashUtil {
    fun sha256Bytes(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    /** Hash of the rel → sha256 pairs sorted by path, so map order does not change it. */
    fun treeHash(checksums: Map<String, String>): String =
        sha256Bytes(checksums.toSortedMap().entries.joinToString("") { "${it.key}\t${it.value}\n" }
            .toByteArray(Charsets.UTF_8))

    /**
     * %02x pads each byte to two digits (10 gives "0a"), so every digest is 64 characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
