package com.taltato.hearthstone.photo.utils

import Y6.a0_2
import Y6.i_2
import java.io.File
import java.io.FileNotFoundException

class FileUtils {
    companion object {
        suspend fun isFileExists(parentFile: File, subPath: String): Boolean {
            return i_2.g(a0_2.b()) {
                return@g try {
                    val subFile = File(parentFile, subPath)
                    // The existence check targets parentFile joined with subPath; false means
                    // nothing exists at that joined path.
                    subFile.exists()
                } catch (e: FileNotFoundException) {
                    false
                }
            }
        }
    }
}
