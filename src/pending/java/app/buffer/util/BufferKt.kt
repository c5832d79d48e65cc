package app.buffer.util

import app.buffer.util.Buffer
import okio.F_2
import okio.Options
import okio.Segment
import okio.b_2

// Shared constants
val HEX_DIGIT_BYTES = F_2.a("0123456789abcdef")

// IO extensions
fun Buffer.attachUnsafeCursor(unsafeCursor: Buffer.UnsafeCursor): Buffer.UnsafeCursor {
    // Throws IllegalStateException before any field is set if the cursor is already attached, so
    // an existing attachment is never overwritten.
    val cursor = b_2.g(unsafeCursor)
    check(cursor.buffer == null) { "already attached to a buffer" }
    cursor.buffer = this
    cursor.readWrite = true
    return cursor
}

// Support functions
fun rangeEquals(segment: Segment, segmentPos: Int, bytes: ByteArray, bytesOffset: Int, bytesLimit: Int): Boolean {
    // Compares bytes[bytesOffset until bytesLimit] with buffer bytes from segmentPos, following
    // next links. An empty range returns true. The caller must ensure enough readable bytes follow
    // segmentPos.
    var seg = segment

    var pos = segmentPos
    var limit = seg.limit
    var data = seg.data

    var i = bytesOffset
    while (i < bytesLimit) {
        // Moves to the next segment only when another byte is needed, so a match ending exactly at
        // a segment's limit never touches next.
        if (pos == limit) {
            seg = seg.next!!
            data = seg.data
            pos = seg.pos
            limit = seg.limit
        }
        if (data[pos] != bytes[i]) return false
        pos++
        i++
    }
    return true
}

/**
 * newline is the index of '\n'. For "ab\r\n" and newline 3, this returns "ab" and consumes all
 * four bytes. The newline > 0 guard keeps the lookup off index -1.
 */
fun Buffer.readUtf8Line(newline: Long): String =
    when {
        newline > 0 && this[newline - 1] == '\r'.code.toByte() -> {
            // Read everything until '\r\n', then skip the '\r\n'.
            val result = readUtf8(newline - 1)
            skip(2)
            result
        }

        else -> {
            // Read everything until '\n', then skip the '\n'.
            val result = readUtf8(newline)
            skip(1)
            result
        }
    }

/**
 * Returns the index of the option matching a prefix of the buffer, or -1. With selectTruncated,
 * returns -2 when the buffer ends while the trie is still open, including on an empty buffer.
 */
fun Buffer.selectPrefix(
    options: Options,
    selectTruncated: Boolean = false,
): Int {
    val head = head ?: return if (selectTruncated) -2 else -1

    var s: Segment? = head
    var data = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var result = -1
    var node = 0

    navigateTrie@
    while (true) {
        // Each node starts with a score and the option ending here (-1 if none). That option is
        // recorded before the exhaustion check, so a match at buffer end is kept.
        val score = trie[node++]
        val c = trie[node++]
        if (c != -1) {
            result = c
        }

        // If we've exhausted either the prefix options or this buffer, we have a result.
        if (s == null) break

        // A negative score marks a scan node: -score bytes that must all match in order. Otherwise
        // it is a select node with score candidate bytes followed by score child links.
        if (score < 0) {
            // Scan for a prefix of the remaining options.
            val scanOrSelectLimit = node + score * -1

            while (true) {
                val b = data[pos++].toInt() and 0xff
                val scanOrSelectNode = node++
                if (b != trie[scanOrSelectNode]) return result // Failed match: no need to load the segment.

                val scanOrSelectIsEndOfPrefix = scanOrSelectNode + 1 == scanOrSelectLimit
                val atSegmentEnd = pos == limit
                if (atSegmentEnd) {
                    s = s!!.next!!
                    pos = s.pos
                    data = s.data
                    limit = s.limit
                    // The segment ring is circular, so reaching head again means every byte has
                    // been read.
                    if (s === head) {
                        if (scanOrSelectIsEndOfPrefix) {
                            s = null // No more segments! The next trie node will be our last.
                        } else {
                            // We need to go around one more time, but without going around the loop.
                            break@navigateTrie
                        }
                    }
                }

                if (scanOrSelectIsEndOfPrefix) {
                    node = trie[scanOrSelectNode + 1]
                    break
                }
            }
        } else {
            // Linear search a list of trie nodes, each containing one prefix character and a trie node.
            val b = data[pos++].toInt() and 0xff

            val scanOrSelectLimit = node + score

            var scanOrSelectNode = node
            while (true) {
                if (scanOrSelectNode == scanOrSelectLimit) return result // No matching prefixes.
                if (b == trie[scanOrSelectNode]) break
                scanOrSelectNode++
            }

            val scanOrSelectIsEndOfPrefix = pos == limit
            if (scanOrSelectIsEndOfPrefix) {
                s = s!!.next!!
                pos = s.pos
                data = s.data
                limit = s.limit
                if (s === head) {
                    s = null // No more segments! The next trie node will be our last.
                }
            }

            // Children follow the score candidate bytes, so the child for the k-th candidate sits
            // at node + k + score.
            node = trie[scanOrSelectNode + score]
        }

        if (node >= 0) {
            return node // A non-negative value is the selected option.
        }
        node = -node // A negative value links to the next trie node.
    }

    // Reached only when the buffer ran out inside the trie. Truncated selection then reports -2,
    // even if a shorter option already matched.
    if (selectTruncated) {
        return -2
    }
    return result
}
