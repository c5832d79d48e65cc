/*
 * Maps playback times to byte offsets for a stream in which every frame takes format.blockSize
 * bytes and frameSize samples. The constructor works out the frame count and duration once.
 * getSeekPoints turns a time into a frame index, then into a byte position and that frame's exact
 * start time.
 */
package app.seek;

import app.util.MathUtil;

import app.extractor.SeekMap;
import app.extractor.SeekPoint;

final class ConstantBitrateSeekMap implements SeekMap {
    private final RemoteService format;
    private final int frameSize;
    private final long dataStart;
    private final long frameCount;
    private final long durationUs;

    public ConstantBitrateSeekMap(RemoteService format, int frameSize, long startOffset, long streamSize) {
        this.format = format;
        this.frameSize = frameSize;
        this.dataStart = startOffset;
        // Integer division drops any trailing partial block, so those bytes are never a seek
        // target.
        this.frameCount = (streamSize - startOffset) / format.blockSize;
        this.durationUs = frameToTimeUs(frameCount);
    }

    private long frameToTimeUs(long frame) {
        return MathUtil.scaleLargeValue(frame * frameSize, 1000000L, format.sampleRate);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        // With sampleRate 44100 and frameSize 1152, a time of 1,000,000 µs gives 44,100,000,000 /
        // 1,152,000,000 = 38, which is then clamped to the valid frame range.
        long frameIndex = MathUtil.constrainValue(
                (format.sampleRate * timeUs) / (frameSize * 1000000L), 0L, frameCount - 1
        );
        long bytePosition = dataStart + format.blockSize * frameIndex;
        long seekTimeUs = frameToTimeUs(frameIndex);
        SeekPoint firstPoint = new SeekPoint(seekTimeUs, bytePosition);
        // In that example, frame 38 starts near 992,653 µs, before the requested time. The next
        // frame is therefore returned as a second point, unless the index is already the last
        // frame.
        if (seekTimeUs < timeUs && frameIndex != frameCount - 1) {
            long nextFrame = frameIndex + 1;
            long nextPosition = dataStart + format.blockSize * nextFrame;
            long nextTimeUs = frameToTimeUs(nextFrame);
            SeekPoint nextPoint = new SeekPoint(nextTimeUs, nextPosition);
            return new SeekMap.SeekPoints(firstPoint, nextPoint);
        } else {
            return new SeekMap.SeekPoints(firstPoint);
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }
}
