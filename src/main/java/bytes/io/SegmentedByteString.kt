/*
 * Presents several byte arrays as one byte string without joining them, using the directory to
 * find which array holds a given logical position and where inside that array it sits. Digest,
 * hash, comparison and buffer writes walk the segments slice by slice, while the text conversions
 * and toString first copy everything into one contiguous ByteString. Writing to a buffer links new
 * segments over the existing arrays rather than copying bytes. Example directory: with 3 bytes of
 * array A starting at index 2 and 4 bytes of B starting at 0, directory is [3, 7, 2, 0].
 */
package bytes.io

import bytes.internal.SegmentIndex
import java.security.MessageDigest

/**
 * A byte string backed by several byte arrays.
 *
 * For each segment, [directory] holds the cumulative offset at which that segment ends, followed by
 * the position of the segment's first byte inside the matching array of [segments].
 */
class SegmentedByteString(
    @Transient val segments: Array<ByteArray>,
    @Transient val directory: IntArray
) : ByteString(ByteString.Companion.emptyData()) {

    /**
     * Flattens all segments into a fresh contiguous copy first, so each call costs a full copy of
     * the bytes.
     */
    override fun base64(): String = toByteString().base64()

    override fun hex(): String = toByteString().hex()

    override fun toAsciiLowercase(): ByteString = toByteString().toAsciiLowercase()

    /**
     * Feeds each segment's slice to the digest in logical order, so the result matches digesting
     * the flattened bytes without building them.
     */
    override fun digest(algorithm: String): ByteString {
        val digest = MessageDigest.getInstance(algorithm)
        var pos = 0
        val segmentCount = segments.size
        for (s in 0 until segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            // The slice length is the gap between consecutive cumulative end offsets; for the
            // example directory that is 3 and then 7 - 3 = 4.
            val byteCount = nextSegmentOffset - pos
            digest.update(segments[s], segmentPos, byteCount)
            pos = nextSegmentOffset
        }
        return ByteString(digest.digest())
    }

    override fun getByte(pos: Int): Byte {
        // The last directory entry before the positions is the total length, so any pos outside 0
        // until size throws here before a segment is looked up.
        ByteStringHelper.checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
        val segment = SegmentIndex.segment(this, pos)
        // If SegmentIndex.segment yields 1 for pos 5 in the example, segmentOffset is 3 and
        // segmentPos is 0, so the byte read is B[5 - 3 + 0] = B[2].
        val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
        val segmentPos = directory[segments.size + segment]
        return segments[segment][pos - segmentOffset + segmentPos]
    }

    override fun size(): Int = directory[segments.size - 1]

    override fun toByteArray(): ByteArray {
        val result = ByteArray(length())
        var resultPos = 0
        var pos = 0
        val segmentCount = segments.size
        for (s in 0 until segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            val byteCount = nextSegmentOffset - pos
            val data = segments[s]
            val offset = segmentPos
            data.copyInto(result, resultPos, offset, offset + byteCount)
            resultPos += byteCount
            pos = nextSegmentOffset
        }
        return result
    }

    /**
     * The buffer's segment ring is updated once per segment, but buffer.size is raised by
     * byteCount only after all segments are linked.
     */
    override fun write(buffer: Buffer2, offset: Int, byteCount: Int) {
        val endIndex = offset + byteCount
        var pos = offset
        var s = SegmentIndex.segment(this, offset)
        while (pos < endIndex) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            // Takes whichever ends first, the requested range or the current segment, so only the
            // first and last segments can be partial.
            val segByteCount = Math.min(endIndex, segmentOffset + segmentSize) - pos
            val segOffset = pos - segmentOffset + segmentPos

            // Share the segment's bytes with the buffer instead of copying them.
            val segment = Segment(
                segments[s], segOffset, segOffset + segByteCount,
                true, false
            )
            val head = buffer.head
            // An empty buffer gets the segment as a one-element ring pointing to itself; otherwise
            // it is pushed on head.prev, the ring's current last segment.
            if (head == null) {
                segment.prev = segment
                segment.next = segment
                buffer.head = segment
            } else {
                head.prev!!.push(segment)
            }

            pos += segByteCount
            s++
        }
        buffer.size = buffer.size + byteCount
    }

    override fun rangeEquals(
        offset: Int,
        other: ByteString,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Only this string's bounds are checked here; bounds on the other side are left to
        // other.rangeEquals.
        if (offset < 0 || offset > length() - byteCount) return false

        var otherPos = otherOffset
        val endIndex = offset + byteCount
        var pos = offset
        var s = SegmentIndex.segment(this, offset)
        while (pos < endIndex) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val segByteCount = Math.min(endIndex, segmentOffset + segmentSize) - pos
            val segOffset = pos - segmentOffset + segmentPos
            // Compares one segment slice at a time against the matching run in other, stopping at
            // the first mismatch.
            if (!other.rangeEquals(otherPos, segments[s], segOffset, segByteCount)) {
                return false
            }
            otherPos += segByteCount
            pos += segByteCount
            s++
        }

        return true
    }

    override fun rangeEquals(
        offset: Int,
        other: ByteArray,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Both ranges are checked up front, so arrayRangeEquals is only ever called with in-range
        // indexes.
        if (offset < 0 || offset > length() - byteCount ||
            otherOffset < 0 || otherOffset > other.size - byteCount
        ) {
            return false
        }

        var otherPos = otherOffset
        val endIndex = offset + byteCount
        var pos = offset
        var s = SegmentIndex.segment(this, offset)
        while (pos < endIndex) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val segByteCount = Math.min(endIndex, segmentOffset + segmentSize) - pos
            val segOffset = segmentPos + (pos - segmentOffset)
            if (!ByteStringHelper.arrayRangeEquals(
                    segments[s],
                    segOffset,
                    other,
                    otherPos,
                    segByteCount
                )
            ) {
                return false
            }
            otherPos += segByteCount
            pos += segByteCount
            s++
        }

        return true
    }

    private fun toByteString(): ByteString = ByteString(toByteArray())

    override fun internalArray(): ByteArray = toByteArray()

    /**
     * Returns true if `other` is a byte string of equal size, and each byte matches this segmented byte string.
     */
    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other is ByteString && other.length() == length() && rangeEquals(0, other, 0, length())) {
            true
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        var result = cachedHashCode()
        // Zero means no cached value yet; a string whose hash really is 0 is recomputed on each
        // call.
        if (result != 0) return result

        result = 1
        var pos = 0
        val segmentCount = segments.size
        for (s in 0 until segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            val data = segments[s]
            val byteCount = nextSegmentOffset - pos
            val offset = segmentPos
            val limit = offset + byteCount
            for (i in offset until limit) {
                // Runs the same 31 * result + byte fold over all logical bytes in order, starting
                // at 1, so the value depends only on the content.
                result = 31 * result + data[i].toInt()
            }
            pos = nextSegmentOffset
        }
        cacheHashCode(result)
        return result
    }

    override fun toString(): String = toByteString().toString()
}
