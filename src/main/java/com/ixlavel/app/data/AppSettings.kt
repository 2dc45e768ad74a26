package com.ixlavel.app.data

/** Connection and game settings; gamesJson is a JSON array of {"id", "name", "nativePath"}. */
data class AppSettings(
    val endpointUrl: String = "",
    val bucket: String = "",
    val accessKey: String = "",
    val secretKey: String = "",
    val region: String = "us-east-1",
    val deviceId: String,
    val gamesJson: String = "[]",
)
