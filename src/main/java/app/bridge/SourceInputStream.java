/*
 * Adapts a ByteSource to InputStream in one of two modes chosen by kind. Kind 0 reads straight
 * from a Buffer2. Any other value reads through a RealSource, which refills its buffer from its
 * upstream source 8192 bytes at a time when the buffer is empty. The buffer mode ignores close.
 * The RealSource mode forwards close, and afterwards available and both reads throw
 * IOException("closed").
 */
package app.bridge;

import java.io.IOException;
import java.io.InputStream;

public final class SourceInputStream extends InputStream {
    public final int kind;
    public final ByteSource source;

    public SourceInputStream(ByteSource source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    private final void noOp() {}

    @Override // java.io.InputStream
    public final int available() throws IOException {
        switch (this.kind) {
            case 0:
                // size is a long, capped at Integer.MAX_VALUE so a large buffer cannot overflow
                // the int result.
                return (int) Math.min(((Buffer2) this.source).size, 2147483647L);
            default:
                RealSource realSource = (RealSource) this.source;
                if (!realSource.closed) {
                    return (int) Math.min(realSource.buffer.size, 2147483647L);
                }
                throw new IOException("closed");
        }
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        switch (this.kind) {
            case 0:
                return;
            default:
                ((RealSource) this.source).close();
                return;
        }
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        switch (this.kind) {
            case 0:
                Buffer2 buffer = (Buffer2) this.source;
                // Masking with 255 returns the byte as 0 to 255, so a stored byte -1 comes back as
                // 255 instead of looking like end of stream.
                return buffer.size > 0 ? buffer.readByte() & 255 : -1;
            default:
                RealSource realSource = (RealSource) this.source;
                if (!realSource.closed) {
                    Buffer2 buffer2 = realSource.buffer;
                    // Refills only when the buffer is empty; readInto returning -1 means upstream
                    // is exhausted, which becomes -1 here.
                    if (buffer2.size == 0 && realSource.source.readInto(8192L, buffer2) == -1) {
                        return -1;
                    }
                    return buffer2.readByte() & 255;
                }
                throw new IOException("closed");
        }
    }

    public final String toString() {
        switch (this.kind) {
            case 0:
                return ((Buffer2) this.source) + ".inputStream()";
            default:
                return ((RealSource) this.source) + ".inputStream()";
        }
    }

    @Override // java.io.InputStream
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        switch (this.kind) {
            case 0:
                Preconditions.checkNotNull(bArr, "sink");
                // This mode checks only for a null array and leaves offset and count handling to
                // Buffer2.read.
                return ((Buffer2) this.source).read(bArr, i, i2);
            default:
                Preconditions.checkNotNull(bArr, "data");
                RealSource realSource = (RealSource) this.source;
                if (!realSource.closed) {
                    // Bounds are checked before any refill, so a bad offset or count fails without
                    // pulling data from upstream.
                    RangeChecks.checkOffsetAndCount(bArr.length, i, i2);
                    Buffer2 buffer = realSource.buffer;
                    if (buffer.size == 0 && realSource.source.readInto(8192L, buffer) == -1) {
                        return -1;
                    }
                    // At most one refill happens per call, and there is no loop to gather the full
                    // i2 bytes.
                    return buffer.read(bArr, i, i2);
                }
                throw new IOException("closed");
        }
    }
}
