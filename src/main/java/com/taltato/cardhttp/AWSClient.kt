/*
 * Copies files between local storage and S3 buckets picked from a region string, using one lazily
 * built S3 client per region. Both transfer methods map the region to a bucket, fetch or create
 * the cached client, then run the transfer and report success as a Boolean instead of throwing.
 * Clients are created once per region under double-checked locking on this object. Credentials
 * come from a Cognito provider whose identity pool ID is returned by native code, so the native
 * library loaded in init must be present before any client is built.
 */
package com.taltato.cardhttp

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
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object AWSClient {
    private const val TAG = "AWSClient"
    
    /**
     * Volatile so a client assigned inside the synchronized block is visible to threads that read
     * the field on the unlocked fast path.
     */
    @Volatile
    private var euClient: AmazonS3Client? = null
    @Volatile
    private var indiaClient: AmazonS3Client? = null

    init {
        System.loadLibrary("share-native")
    }

    /**
     * Only "ap-south-1" selects the India client; any other value, including an empty string, uses
     * the eu-west-3 client. The second null check inside synchronized keeps two racing threads
     * from both creating a client.
     */
    private fun getClient(context: Context, region: String): AmazonS3Client {
        return if (region == "ap-south-1") {
            indiaClient ?: synchronized(this) {
                indiaClient ?: createClient(context, "ap-south-1").also { indiaClient = it }
            }
        } else {
            euClient ?: synchronized(this) {
                euClient ?: createClient(context, "eu-west-3").also { euClient = it }
            }
        }
    }

    /**
     * The Cognito provider is always built for AP_SOUTH_1; only the S3 endpoint follows
     * regionName.
     */
    private fun createClient(context: Context, regionName: String): AmazonS3Client {
        val poolId = getIdentityPollId()
        val provider = CognitoCachingCredentialsProvider(
            context,
            poolId,
            Regions.AP_SOUTH_1
        )
        return AmazonS3Client(provider, Region.getRegion(regionName))
    }

    /**
     * Only "eu-west-3" maps to the EU bucket; every other string, "ap-south-1" included, maps to
     * the India bucket.
     */
    private fun getBucketName(region: String): String {
        return if (region == "eu-west-3") "shared-images-eu" else "shared-images-india"
    }

    /**
     * Implemented in the share-native library; its result is passed to Cognito as the identity
     * pool ID.
     */
    private external fun getIdentityPollId(): String

    fun downloadFile(
        context: Context,
        filePath: String,
        fileKey: String,
        region: String
    ): Boolean {
        Log.i(TAG, "filePath: $filePath, fileKey: $fileKey, region: $region")
        val actualBucketName = getBucketName(region)
        val client = getClient(context, region)
        
        // Declared outside try so finally can close whichever streams were actually opened.
        var s3Object: S3ObjectInputStream? = null
        var fos: FileOutputStream? = null
        try {
            val obj = client.getObject(actualBucketName, fileKey)
            s3Object = obj.objectContent
            fos = FileOutputStream(File(filePath))
            val buffer = ByteArray(1024)
            var len: Int
            // read returns -1 at end of stream, which ends the loop; each pass copies up to 1024
            // bytes.
            while (s3Object.read(buffer).also { len = it } > 0) {
                fos.write(buffer, 0, len)
            }
            fos.flush()
            return true
        } catch (amazonServiceException: AmazonServiceException) {
            Log.e(TAG, "S3 downloadFile Error: " + amazonServiceException.message)
            return false
        } catch (amazonClientException: AmazonClientException) {
            Log.e(TAG, "S3 downloadFile Error: " + amazonClientException.message)
            return false
        } catch (fileNotFoundException: FileNotFoundException) {
            Log.e(TAG, "S3 downloadFile Error: " + fileNotFoundException.message)
            return false
        } catch (ioException: IOException) {
            Log.e(TAG, "S3 downloadFile Error: " + ioException.message)
            return false
        } finally {
            // runCatching swallows errors from close so they cannot replace the value already
            // being returned.
            s3Object?.let { runCatching { it.close() } }
            fos?.let { runCatching { it.close() } }
        }
    }

    fun uploadFile(
        context: Context,
        file: File,
        fileKey: String,
        region: String
    ): Boolean {
        Log.d(TAG, "uploadFile fileKey: $fileKey, region: $region")
        val actualBucketName = getBucketName(region)
        val client = getClient(context, region)
        val putObjectRequest = PutObjectRequest(actualBucketName, fileKey, file)
        // Catching Throwable means any failure, Errors included, is logged and reported as false.
        return try {
            client.putObject(putObjectRequest)
            true
        } catch (th: Throwable) {
            Log.e(TAG, "S3 PutObject Error: ", th)
            false
        }
    }
}
