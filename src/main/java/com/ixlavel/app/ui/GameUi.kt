package com.ixlavel.app.ui

/**
 * A registered game and the path of its native save directory.
 */
data class GameUi(
    val id: String,
    val name: String,
    val nativePath: String,
)
