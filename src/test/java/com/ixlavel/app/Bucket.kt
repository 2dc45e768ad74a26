/*
 * Test helpers that reach the blob store directly, bypassing S3. They seed an object, read one
 * back as text (null when absent), and list every key recursively in sorted order.
 */
package com.ixlavel.app

import org.jclouds.blobstore.options.ListContainerOptions
import stubs.MinioStandIn

// Direct access to the stand-in's bucket, to set up and check what the app's S3 calls see.

fun MinioStandIn.put(key: String, text: String) {
    blobStore.putBlob(bucket, blobStore.blobBuilder(key).payload(text).build())
}

fun MinioStandIn.text(key: String): String? =
    blobStore.getBlob(bucket, key)?.payload?.openStream()?.use { it.reader().readText() }

fun MinioStandIn.keys(): List<String> =
    blobStore.list(bucket, ListContainerOptions.Builder.recursive()).map { it.name }.sorted()
