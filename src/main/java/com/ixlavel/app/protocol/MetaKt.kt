@file:JvmName("MetaKt")

package com.ixlavel.app.protocol

import java.time.Instant

val Lease?.isActive: Boolean
    get() {
        if (this == null) return false
        // A null lease or an unparseable expiry counts as inactive.
        return try { Instant.parse(expiresAt).isAfter(Instant.now()) } catch (e: Exception) { false }
    }
