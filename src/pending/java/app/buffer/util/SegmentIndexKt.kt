/*
 * Binary search over a sorted IntArray slice, plus a lookup of where pos + 1 sits in A().
 */
package app.buffer.util

import okio.z_2

// Support functions
fun IntArray.binarySearchInts(
    value: Int,
    fromIndex: Int,
    toIndex: Int,
): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        // ushr keeps the midpoint correct even if low + high overflows.
        val mid = (low + high).ushr(1)
        val midVal = this[mid]

        if (midVal < value) {
            low = mid + 1
        } else if (midVal > value) {
            high = mid - 1
        } else {
            return mid // value found
        }
    }
    return -(low + 1) // value not found.
}

fun z_2.segmentIndexOf(pos: Int): Int {
    val i = A().binarySearchInts(pos + 1, 0, B().size)
    // inv turns -(low + 1) back into low, the insertion point; e.g. searching 5 in [3, 7] gives
    // -2, then 1.
    return if (i >= 0) i else i.inv()
}
