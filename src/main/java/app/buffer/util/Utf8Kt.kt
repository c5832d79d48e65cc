/*
 * Counts UTF-16 chars in UTF-8 bytes and parses hex digits. utf8ByteToCharIndex walks the array
 * one code point at a time, checking each sequence, and returns the UTF-16 length of the first
 * limit code points, or -1 if it meets invalid or control input first. parseHexDigit and writeTo
 * are thin wrappers over a private decoder and okio's Buffer.write.
 */
package app.buffer.util

import okio.Buffer
import okio.ByteString

// Utf8 extensions
val HEX_DIGITS =
    charArrayOf(
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f',
    )

/**
 * i is used as a count of code points; e.g. bytes 61 F0 9F 98 80 give 1 for i = 1 and 3 for i = 2,
 * since the four-byte code point takes two chars.
 */
fun utf8ByteToCharIndex(
    bs: ByteArray,
    i: Int,
): Int = utf8CharCountUpTo(bs, i)

// Control characters other than '\n' and '\r', and U+FFFD, make the result -1.
private fun utf8CharCountUpTo(
    bs: ByteArray,
    limit: Int,
): Int {
    val size = bs.size
    var i = 0
    // chars sums UTF-16 units while charPos counts code points; the limit is compared with
    // charPos.
    var chars = 0
    var charPos = 0
    while (i < size) {
        val b0 = bs[i]
        if (b0 >= 0) {
            // Checked before the byte is consumed, so hitting the limit returns the count for the
            // code points before it; a limit of 0 gives 0.
            if (charPos++ == limit) {
                return chars
            }

            // 0xxxxxxx
            i++
            if (b0.toInt() != '\n'.code && b0.toInt() != '\r'.code &&
                (b0.toInt() in 0 until 32 || b0.toInt() in 127 until 160) ||
                b0.toInt() == 0xfffd
            ) {
                return -1
            }
            chars += if (b0 < 0x10000) {
                1
            } else {
                2
            }

            // Fast-path for ascii, which is probably the most common case.
            while (i < size && bs[i] >= 0) {
                i++
                if (charPos++ == limit) {
                    return chars
                }
                // i was already advanced, so this is the byte just counted.
                val b = bs[i - 1]
                if (b.toInt() != '\n'.code && b.toInt() != '\r'.code &&
                    (b.toInt() in 0 until 32 || b.toInt() in 127 until 160) ||
                    b.toInt() == 0xfffd
                ) {
                    return -1
                }
                chars += if (b < 0x10000) {
                    1
                } else {
                    2
                }
            }
            // Returns to the outer loop once a non-ASCII byte or the end of the array is reached.
            continue
        }

        val codePoint: Int
        when {
            // Bytes are signed, so a 110xxxxx lead shifts to -2; the next two branches test
            // 1110xxxx and 11110xxx the same way.
            b0.toInt() shr 5 == -2 -> {
                // 110xxxxx
                if (i + 1 >= size) {
                    // A bad sequence sitting at the limit is never counted, so it does not turn
                    // the result into -1.
                    if (charPos == limit) return chars
                    return -1 // truncated utf8 byte sequence.
                }
                val b1 = bs[i + 1]
                if (b1.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                // The xor constant clears the sign-extended lead and continuation tag bits and
                // leaves the payload; e.g. C3 A9 gives U+00E9.
                codePoint = (b0.toInt() shl 6) xor 0xf80 xor b1.toInt()
                if (codePoint < 0x80) {
                    if (charPos == limit) return chars
                    return -1 // over-long encoding.
                }
                i += 2
            }

            b0.toInt() shr 4 == -2 -> {
                // 1110xxxx
                if (i + 2 >= size) {
                    if (charPos == limit) return chars
                    return -1 // truncated utf8 byte sequence.
                }
                val b1 = bs[i + 1]
                if (b1.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                val b2 = bs[i + 2]
                if (b2.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                // Same xor technique, folding three bytes into one code point.
                codePoint = (b0.toInt() shl 12) xor 0xfffe1f80.toInt() xor (b1.toInt() shl 6) xor b2.toInt()
                if (codePoint < 0x800) {
                    if (charPos == limit) return chars
                    return -1 // over-long encoding.
                }
                if (codePoint in 0xd800..0xdfff) {
                    if (charPos == limit) return chars
                    return -1 // surrogate
                }
                i += 3
            }

            b0.toInt() shr 3 == -2 -> {
                // 11110xxx
                if (i + 3 >= size) {
                    if (charPos == limit) return chars
                    return -1 // truncated utf8 byte sequence.
                }
                val b1 = bs[i + 1]
                if (b1.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                val b2 = bs[i + 2]
                if (b2.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                val b3 = bs[i + 3]
                if (b3.toInt() and 0xc0 != 0x80) {
                    if (charPos == limit) return chars
                    return -1
                } // expected 10xxxxxx.
                // Folds four bytes into a code point, which must fall in 0x10000..0x10ffff to be
                // accepted.
                codePoint =
                    b0.toInt() shl 18 xor
                        0x381f80 xor
                        (b1.toInt() shl 12) xor
                        (b2.toInt() shl 6) xor
                        b3.toInt()
                if (codePoint > 0x10ffff) {
                    if (charPos == limit) return chars
                    return -1 // out of range.
                }
                if (codePoint in 0xd800..0xdfff) {
                    if (charPos == limit) return chars
                    return -1 // surrogate
                }
                if (codePoint < 0x10000) {
                    if (charPos == limit) return chars
                    return -1 // over-long encoding.
                }
                i += 4
            }

            else -> {
                if (charPos == limit) return chars
                return -1 // unexpected continuation or 0xff.
            }
        }

        // Counted only after the sequence passed every check, so a valid multi-byte code point at
        // the limit ends the count here.
        if (charPos++ == limit) return chars

        // Decoded control code points fail the whole count, e.g. C2 85 decodes to U+0085 and
        // yields -1, as does EF BF BD for U+FFFD.
        if (codePoint != '\n'.code && codePoint != '\r'.code &&
            (codePoint in 0 until 32 || codePoint in 127 until 160) ||
            codePoint == 0xfffd
        ) {
            return -1
        }
        // Code points above U+FFFF need a surrogate pair, so they add two chars.
        chars += if (codePoint < 0x010000) {
            1
        } else {
            2
        }
    }

    // Reached when the limit is at or past the number of code points, giving the full UTF-16
    // length.
    return chars
}

/**
 * Accepts 0-9, a-f and A-F, e.g. 'B' gives 11; any other char throws IllegalArgumentException.
 */
fun parseHexDigit(c: Char): Int = decodeHexDigit(c)

/**
 * Appends byteCount bytes of this ByteString, starting at offset, to buffer.
 */
fun ByteString.writeTo(
    buffer: Buffer,
    offset: Int,
    byteCount: Int,
) {
    buffer.write(this, offset, byteCount)
}

private fun decodeHexDigit(c: Char): Int =
    when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
