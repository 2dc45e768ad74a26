// Stand-in for the MinIO server, which can't be had here: an S3-compatible server on 127.0.0.1
// that hands the storage work to S3Proxy over an in-memory jclouds blob store, serving one
// bucket to one access key and secret key. The tests start it in their JVM; main() runs it alone.
package stubs

import java.net.URI
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStore
import org.jclouds.blobstore.BlobStoreContext

/**
 * With the default port 0 the system picks a free port, which is read back into endpoint after
 * start. MinIO itself listens on 9000 unless configured otherwise.
 */
class MinioStandIn(
    port: Int = 0,
    val bucket: String = "saves",
    val accessKey: String = "minioadmin",
    val secretKey: String = "minioadmin",
) : AutoCloseable {
    val blobStore: BlobStore =
        ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore
    private val proxy = S3Proxy.builder().blobStore(blobStore)
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
        .endpoint(URI.create("http://127.0.0.1:$port")).build()
    val endpoint: String

    init {
        blobStore.createContainerInLocation(null, bucket)
        proxy.start()
        while (proxy.state != "STARTED") Thread.sleep(10)
        endpoint = "http://127.0.0.1:${proxy.port}"
    }

    override fun close() = proxy.stop()
}

/** Serves on -Dport (9000 unless set) until the process is stopped. */
fun main() {
    val s = MinioStandIn(System.getProperty("port", "9000").toInt())
    println("MinIO stand-in: endpoint ${s.endpoint}, bucket ${s.bucket}, " +
        "access key ${s.accessKey}, secret key ${s.secretKey}")
    Thread.currentThread().join()
}
