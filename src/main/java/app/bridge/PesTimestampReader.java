/*
 * Holds the state for reading timestamps from a packet stream: a scratch bit array, a byte buffer,
 * flags, and first and last timestamps plus a duration. The three time values start at the
 * sentinel Long.MIN_VALUE + 1. The static helpers read a big-endian int and extract a timestamp
 * from nine bytes without moving the buffer. clearBuffer empties the buffer and rewinds the
 * caller's position.
 */
package app.bridge;

public final class PesTimestampReader {

    public boolean outputCleared;
    public final ParsableBitArray pesScratch;
    public long firstTimestamp;
    public long lastTimestamp;
    public long durationUs;
    public final ParsableByteArray dataBuffer;
    public boolean sawTimestamp;
    public boolean discontinuity;

    /**
     * Combines four bytes, most significant first. For example, bytes 01 02 03 04 give 0x01020304
     * = 16909060. The caller must ensure that offset + 3 is within data.
     */
    public static final int readBigEndianInt(int offset, byte[] data) {
        int b0 = (data[offset] & 0xFF) << 24;
        int b1 = (data[offset + 1] & 0xFF) << 16;
        int b2 = (data[offset + 2] & 0xFF) << 8;
        int b3 = data[offset + 3] & 0xFF;
        return b0 | b1 | b2 | b3;
    }

    public static long parseScrTimestamp(ParsableByteArray packetBuffer) {
        // The start position is saved and restored after the copy, so the caller's buffer stays
        // where it was. Fewer than 9 bytes left returns the sentinel.
        int startOffset = packetBuffer.position;
        if (packetBuffer.bytesLeft() < 9) {
            return -9223372036854775807L;
        }

        byte[] scrBytes = new byte[9];
        packetBuffer.readBytes(0, scrBytes, 9);
        packetBuffer.setPosition(startOffset);

        // Fixed marker bits must be set in bytes 0, 2, 4, 5 and 8. Any mismatch is reported as no
        // timestamp.
        if ((scrBytes[0] & 196) != 68
                || (scrBytes[2] & 4) != 4
                || (scrBytes[4] & 4) != 4
                || (scrBytes[5] & 1) != 1
                || (scrBytes[8] & 3) != 3) {
            return -9223372036854775807L;
        }

        // The value is assembled from the bits of bytes 0 to 4 that sit around the marker bits.
        // Bytes 5 to 8 are only checked, never used in the value.
        long scr = ((scrBytes[0] & 3L) << 28)
                | ((scrBytes[0] & 56L) >> 3) << 30
                | ((scrBytes[1] & 255L) << 20)
                | (((scrBytes[2] & 248L) >> 3) << 15)
                | ((scrBytes[2] & 3L) << 13)
                | ((scrBytes[3] & 255L) << 5)
                | ((scrBytes[4] & 248L) >> 3);

        return scr;
    }

    public void clearBuffer(PositionHolder positionHolder) {
        byte[] emptyPayload = MediaUtil.EMPTY_BYTE_ARRAY;
        int payloadLength = emptyPayload.length;
        // Resetting with the empty array leaves no bytes to read, and outputCleared records that
        // this happened.
        this.dataBuffer.reset(0, emptyPayload);
        this.outputCleared = true;
        positionHolder.position = 0;
    }

    public PesTimestampReader(int i) {
        // Both branches initialise the same fields with the same values, so the argument does not
        // change the resulting state.
        switch (i) {
            case 1:
                this.pesScratch = new ParsableBitArray();
                this.firstTimestamp = -9223372036854775807L;
                this.lastTimestamp = -9223372036854775807L;
                this.durationUs = -9223372036854775807L;
                this.dataBuffer = new ParsableByteArray();
                break;
            default:
                this.pesScratch = new ParsableBitArray();
                this.firstTimestamp = -9223372036854775807L;
                this.lastTimestamp = -9223372036854775807L;
                this.durationUs = -9223372036854775807L;
                this.dataBuffer = new ParsableByteArray();
                break;
        }
    }
}
