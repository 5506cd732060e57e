/*
 * Holds one inclusive byte range chosen by ConfigHolder.parseRange; its size is end - start + 1.
 */
package app.bridge;

/** An inclusive byte range: start 0 and end 99 are 100 bytes. */
public final class ByteRange {
    public final int start;
    public final int end;

    public ByteRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
