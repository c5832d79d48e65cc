/*
 * Builds path-style keys under images/ and detects names ending in _s.webp.
 */
package com.taltato.hearthstone.photo.utils

object FileKeyHelp {
    fun generateFileKey(shareId: String, fileName: String): String {
        // shareId "abc" and fileName "x.webp" give "images/abc/x.webp"; neither part is escaped.
        return "images/$shareId/$fileName"
    }

    fun isShareFile(fileName: String): Boolean {
        // The suffix check is case-sensitive, so "_S.WEBP" does not match.
        return fileName.endsWith("_s.webp")
    }
}
