/*
 * Checks on the IO dispatcher whether a path resolved under a parent directory exists, so callers
 * must suspend; a FileNotFoundException during the check yields false rather than propagating.
 */
package com.taltato.hearthstone.photo.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException

class FileUtils {
    companion object {
        suspend fun isFileExists(parentFile: File, subPath: String): Boolean {
            return withContext(Dispatchers.IO) {
                return@withContext try {
                    val subFile = File(parentFile, subPath)
                    subFile.exists()
                } catch (e: FileNotFoundException) {
                    false
                }
            }
        }
    }
}
