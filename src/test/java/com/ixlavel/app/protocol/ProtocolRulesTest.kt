/*
 * Unit tests of the Meta JSON form, lease expiry and tree hashing that need no server. They cover
 * round trips with and without a lease, and the defaults schema 1 and versionsToKeep 5 for fields
 * left out. A lease object missing session_id must throw a JSONException, while a null or absent
 * lease must read as no lease. A lease must count as active only when its expiry parses as an
 * instant in the future. Tree hashes must ignore map order, change with any digest and be 64
 * lowercase hex digits.
 */
package com.ixlavel.app.protocol

import java.time.Instant
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolRulesTest {
    @Test fun metaJsonRoundTrip() {
        val bare = Meta.empty("g").copy(updatedAt = null, fileChecksums = mapOf("a/b.dat" to "ff"))
        assertEquals(bare, Meta.fromJson(bare.toJson()))
        val leased = bare.copy(liveHash = "ab", lease = Lease("dev", "2030-01-01T00:00:00Z", "s1"), updatedBy = "dev")
        assertEquals(leased, Meta.fromJson(leased.toJson()))
    }

    @Test fun metaFromJsonDefaultsAndLeaseFields() {
        val m = Meta.fromJson("""{"game_id":"g","lease":null}""")
        assertEquals(1, m.schema)
        assertEquals(5, m.versionsToKeep)
        assertNull(m.lease)
        assertNull(m.liveHash)
        assertNull(Meta.fromJson("""{"game_id":"g"}""").lease)
        assertThrows(JSONException::class.java) {
            Meta.fromJson("""{"game_id":"g","lease":{"holder":"d","expires_at":"2030-01-01T00:00:00Z"}}""")
        }
    }

    @Test fun leaseIsActiveOnlyBeforeAParseableExpiry() {
        assertFalse((null as Lease?).isActive)
        // Expiry is set 60 seconds either side of now, wide enough that the check is not affected
        // by the time the test takes.
        assertFalse(Lease("d", Instant.now().minusSeconds(60).toString(), "s").isActive)
        assertTrue(Lease("d", Instant.now().plusSeconds(60).toString(), "s").isActive)
        // An unparseable expiry must count as inactive rather than throw.
        assertFalse(Lease("d", "tomorrow", "s").isActive)
        assertTrue(Meta.newLease("d").isActive)
    }

    @Test fun treeHashIgnoresMapOrder() {
        val h = HashUtil.treeHash(linkedMapOf("a" to "1", "b/c" to "2"))
        assertEquals(h, HashUtil.treeHash(linkedMapOf("b/c" to "2", "a" to "1")))
        assertNotEquals(h, HashUtil.treeHash(linkedMapOf("a" to "1", "b/c" to "3")))
        assertTrue(h.matches(Regex("[0-9a-f]{64}")))
    }
}
