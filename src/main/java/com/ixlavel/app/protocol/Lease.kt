package com.ixlavel.app.protocol

/** A device's claim on a game's saves until [expiresAt] (ISO-8601 instant). */
data class Lease(
    val holder: String,
    val expiresAt: String,
    val sessionId: String,
)
