/*
 * Uploads and downloads files in S3, choosing the bucket and client from a region name. Clients
 * are created lazily, one per region, cached for the process and authenticated through a Cognito
 * identity pool. Both public methods resolve bucket and client the same way and report the outcome
 * as a Boolean. Any Throwable from putObject becomes false, while download turns only the caught
 * exception types into false.
 */
package app.cloud

import android.content.Context
import android.util.Log
import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.S3ObjectInputStream
import security.keys.SecurityKeyProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object S3TransferClient {
    @Volatile
    private var indiaClient: AmazonS3Client? = null

    @Volatile
    private var euClient: AmazonS3Client? = null

    /**
     * Double-checked locking: only "ap-south-1" gets the India client, and any other name,
     * including unknown ones, gets the client built for "eu-west-3".
     */
    private fun getClient(context: Context, regionName: String): AmazonS3Client {
        return if (regionName == "ap-south-1") {
            indiaClient ?: synchronized(this) {
                indiaClient ?: createClient(context, "ap-south-1").also { indiaClient = it }
            }
        } else {
            euClient ?: synchronized(this) {
                euClient ?: createClient(context, "eu-west-3").also { euClient = it }
            }
        }
    }

    private fun createClient(context: Context, regionName: String): AmazonS3Client {
        val region = Region.getRegion(regionName)
        // The Cognito credentials provider always uses the ap-south-1 region, whatever region the
        // S3 client targets.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context,
            getIdentityPoolId(context),
            Regions.fromName("ap-south-1")
        )
        return AmazonS3Client(credentialsProvider, region)
    }

    private fun getBucketName(region: String): String {
        // Only "eu-west-3" selects the EU bucket. Every other name, including "ap-south-1",
        // selects the India bucket.
        return if ("eu-west-3" == region) {
            "shared-images-eu"
        } else {
            "shared-images-india"
        }
    }

    private fun getIdentityPoolId(context: Context): String {
        return SecurityKeyProvider.getOrCreate("CardHttpLib").getThirdKey(context)
    }

    fun uploadFile(context: Context, file: File, fileKey: String, regionName: String): Boolean {
        Log.d("AWSClient", "uploadFile fileKey: $fileKey, region: $regionName")
        val bucketName = getBucketName(regionName)
        // Client lookup sits outside the try, so a failure while creating the client propagates
        // instead of returning false.
        val s3 = getClient(context, regionName)
        val request = PutObjectRequest(bucketName, fileKey, file)
        // Catching Throwable turns any failure, Errors included, into false after logging. True
        // means putObject returned normally.
        try {
            s3.putObject(request)
        } catch (throwable: Throwable) {
            Log.e("AWSClient", "S3 PutObject Error: ", throwable)
            return false
        }
        return true
    }


    fun downloadFile(
        context: Context,
        toFile: String,
        fileKey: String,
        regionName: String
    ): Boolean {
        Log.i(
            "AWSClient",
            "filePath: $toFile, fileKey: $fileKey, region: $regionName"
        )
        val bucketName = getBucketName(regionName)
        val s3 = getClient(context, regionName)
        var objectInputStream: S3ObjectInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // The body is copied in 1024-byte chunks until read returns 0 or -1. True is returned
            // only after the final flush.
            val s3Object = s3.getObject(bucketName, fileKey)
            objectInputStream = s3Object.objectContent
            outputStream = FileOutputStream(File(toFile))
            var read: Int
            val bytes = ByteArray(1024)
            while (objectInputStream.read(bytes).also { read = it } > 0) {
                outputStream.write(bytes, 0, read)
            }
            outputStream.flush()
            return true
        } catch (t: AmazonServiceException) {
            Log.e("AWSClient", "S3 downloadFile Error: ${t.message}")
        } catch (t: AmazonClientException) {
            Log.e("AWSClient", "S3 downloadFile Error: ${t.message}")
        } catch (t: FileNotFoundException) {
            Log.e("AWSClient", "S3 downloadFile Error: ${t.message}")
        } catch (t: IOException) {
            Log.e("AWSClient", "S3 downloadFile Error: ${t.message}")
        } finally {
            // Each close is wrapped on its own, so a failure closing the S3 stream still lets the
            // output file close.
            runCatching {
                objectInputStream?.close()
            }

            runCatching {
                outputStream?.close()
            }
        }
        return false
    }
}
