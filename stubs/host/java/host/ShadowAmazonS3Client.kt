/*
 * Stand-in for Amazon S3 as the app's AmazonS3Client reaches it: putObject keeps the uploaded file's bytes and
 * getObject hands them back, in the running SharingServer's object store (bucket/key). With no server running,
 * or with the server offline, a transfer fails as it would with the network down (AmazonClientException).
 */
package host

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.PutObjectResult
import com.amazonaws.services.s3.model.S3Object
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AmazonS3Client::class)
class ShadowAmazonS3Client {
    private fun store(): SharingServer =
        SharingServer.current?.takeIf { it.online } ?: throw AmazonClientException("Unable to execute HTTP request: network is down")

    @Implementation
    fun putObject(request: PutObjectRequest): PutObjectResult {
        val bytes = request.file?.readBytes() ?: request.inputStream.readBytes()
        store().objects["${request.bucketName}/${request.key}"] = bytes
        return PutObjectResult().apply {
            eTag = java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }

    @Implementation
    fun getObject(bucketName: String, key: String): S3Object {
        val bytes = store().objects["$bucketName/$key"]
            ?: throw AmazonServiceException("The specified key does not exist.").apply { statusCode = 404; errorCode = "NoSuchKey" }
        return S3Object().apply {
            this.bucketName = bucketName
            this.key = key
            objectMetadata.contentLength = bytes.size.toLong()
            setObjectContent(bytes.inputStream())
        }
    }
}
