/*
 * Decodes protocol-buffer wire-format values from a slice of a byte array, advancing one position
 * cursor that every read shares. Length-delimited reads (strings, bytes) take a varint length and
 * then that many bytes, fixed reads take 4 or 8 little-endian bytes, and varints use an unrolled
 * fast path with a byte-by-byte fallback. pushLimit and popLimit nest sub-message bounds by
 * shrinking bufferEnd, so isAtEnd and every bounds check stop at the current limit. Each pushLimit
 * must be paired with a popLimit that receives the old limit it returned. Failures throw
 * InvalidProtocolException, rethrown without a checked declaration.
 */
package app.bridge;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class ProtoByteReader extends CodedInput
{
    /**
     * Held by reference as passed in and only ever read.
     */
    public final byte[] buffer;
    /**
     * Exclusive end of readable bytes. It shrinks to the current limit while one is pushed and
     * grows back when popped.
     */
    public int bufferEnd;
    /**
     * Absolute index in buffer of the next byte to read.
     */
    public int position;
    /**
     * The offset given at construction; limits and getTotalBytesRead are measured from here, not
     * from index zero.
     */
    public final int startPosition;
    /**
     * Bytes hidden past bufferEnd by the current limit, added back at the start of each recompute.
     */
    public int bufferSizeAfterLimit;
    /**
     * Limit relative to startPosition; Integer.MAX_VALUE means no limit is pushed.
     */
    public int currentLimit = Integer.MAX_VALUE;
    /**
     * Tag last returned by readTag, or 0 after it hit the end; checkLastTagWas accepts only 0.
     */
    public int lastTag;

    /**
     * bufferEnd is offset + length, so offset 4 with length 10 makes indices 4 to 13 readable; the
     * caller must make sure that range lies inside buffer.
     */
    public ProtoByteReader(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.bufferEnd = length + offset;
        this.position = offset;
        this.startPosition = offset;
    }

    @Override
    public final double readDouble() {
        // Takes the 8 little-endian bytes as the IEEE 754 bit pattern of the double.
        return Double.longBitsToDouble(readRawLittleEndian64());
    }

    @Override
    public final float readFloat() {
        return Float.intBitsToFloat(readRawLittleEndian32());
    }

    @Override
    public final long readUInt64() {
        return readRawVarint64();
    }

    @Override
    public final long readInt64() {
        // Decodes the same varint as readUInt64; negative int64 values take ten bytes on the wire.
        return readRawVarint64();
    }

    @Override
    public final boolean readBool() {
        // Any non-zero varint reads as true, not only 1.
        return readRawVarint64() != 0L;
    }

    /**
     * Decodes with new String and Charsets.UTF_8, which replaces malformed sequences rather than
     * failing.
     */
    @Override
    public final String readString() {
        try {
            int nBytesRead = this.readRawVarint32();
            if (nBytesRead > 0) {
                int start = this.position;
                // The length is checked against bufferEnd, so a string cannot run past a pushed
                // limit.
                if (nBytesRead <= this.bufferEnd - start) {
                    Charset charset = Charsets.UTF_8;
                    String s = new String(buffer,
                            start,
                            nBytesRead,
                            charset);
                    this.position += nBytesRead;
                    return s;
                }
            }
            // Reached for length zero, a negative length, or a positive length longer than what
            // remains; for example, length 5 with 3 bytes left is reported as truncation.
            if (nBytesRead == 0) {
                return "";
            } else if (nBytesRead < 0) {
                throw new InvalidProtocolException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
            } else {
                throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
            }
        } catch (Throwable throwable) {
            // rethrow lets the InvalidProtocolException, or any other throwable, escape with its
            // own type.
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    /**
     * Uses the same length framing as readString but decodes through Utf8Decoder.decode, which
     * takes start, buffer and length in that order.
     */
    @Override
    public final String readStringRequireUtf8() {
        try {
            int nBytesRead = this.readRawVarint32();
            if (nBytesRead > 0) {
                int start = this.position;
                if (nBytesRead <= this.bufferEnd - start) {
                    Utf8Processor utf8Processor = Utf8Processor.INSTANCE;
                    utf8Processor.getClass();
                    String s = Utf8Decoder.decode(start,
                            buffer,
                            nBytesRead);
                    this.position += nBytesRead;
                    return s;
                }
            }
            if (nBytesRead == 0) {
                return "";
            } else if (nBytesRead <= 0) {
                throw new InvalidProtocolException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
            } else {
                throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
            }
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    @Override
    public final ByteArrayBytes readBytes() {
        try {
            ByteArrayBytes bytes;
            int nBytesRead = this.readRawVarint32();
            // A positive length that fits is passed to ByteString.copyFrom starting at position,
            // and position then moves past those bytes.
            if (nBytesRead > 0 && nBytesRead <= this.bufferEnd - this.position) {
                bytes = ByteString.copyFrom(this.position, buffer, nBytesRead);
                this.position += nBytesRead;
            } else if (nBytesRead == 0) {
                // Length zero returns the shared ByteString.EMPTY instead of building a new
                // object.
                bytes = ByteString.EMPTY;
            } else {
                if (nBytesRead > 0) {
                    int start = this.position;
                    if (nBytesRead <= this.bufferEnd - start) {
                        int end = start + nBytesRead;
                        this.position = end;
                        byte[] byteArray = Arrays.copyOfRange(buffer,
                                start,
                                end);
                        bytes = new ByteArrayBytes(byteArray);
                        return bytes;
                    }
                }
                // Negative lengths and truncation get separate messages; for example, length 7
                // with 4 bytes left reports truncation.
                if (nBytesRead <= 0) {
                    throw new InvalidProtocolException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
                } else {
                    throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
                }
            }
            return bytes;
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    @Override
    public final int readUInt32() {
        return this.readRawVarint32();
    }

    @Override
    public final int readEnum() {
        // Returns the raw number; values outside the enum are not filtered here.
        return this.readRawVarint32();
    }

    @Override
    public final int readSFixed32() {
        // Reads the same bits as readFixed32, since a Java int is signed either way.
        return this.readRawLittleEndian32();
    }

    @Override
    public final long readSFixed64() {
        return this.readRawLittleEndian64();
    }

    @Override
    public final int readFixed32() {
        return this.readRawLittleEndian32();
    }

    @Override
    public final long readFixed64() {
        return this.readRawLittleEndian64();
    }

    @Override
    public final int readInt32() {
        return this.readRawVarint32();
    }

    @Override
    public final long readSInt64() {
        // ZigZag decoding keeps small negatives short on the wire: varint 3 decodes to -2.
        return CodedInput.decodeZigZag64(this.readRawVarint64());
    }

    @Override
    public final int readSInt32() {
        return CodedInput.decodeZigZag32(this.readRawVarint32());
    }

    /**
     * The byte at position is least significant, so bytes 01 02 03 04 give 0x04030201. If fewer
     * than four bytes remain before bufferEnd, it throws without moving position.
     */
    public final int readRawLittleEndian32() {
        try {
            int pos = this.position;
            if (this.bufferEnd - pos >= 4) {
                this.position = pos + 4;
                byte[] bytes = buffer;
                // Each byte is masked with 0xFF so that sign extension of a negative byte does not
                // set higher bits.
                return (bytes[pos + 3] & 0xFF) << 24
                        | (bytes[pos] & 0xFF
                        | (bytes[pos + 1] & 0xFF) << 8
                        | (bytes[pos + 2] & 0xFF) << 16);
            }
            throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    /**
     * Same layout over eight bytes. Each byte is cast to long before shifting, because an int
     * shift of 32 or more would wrap modulo 32.
     */
    public final long readRawLittleEndian64() {
        try {
            int pos = this.position;
            if (this.bufferEnd - pos >= 8) {
                this.position = pos + 8;
                byte[] bytes = buffer;
                return ((long) bytes[pos + 7] & 0xFFL) << 56
                        | ((long) bytes[pos] & 0xFFL
                        | ((long) bytes[pos + 1] & 0xFFL) << 8
                        | ((long) bytes[pos + 2] & 0xFFL) << 16
                        | ((long) bytes[pos + 3] & 0xFFL) << 24
                        | ((long) bytes[pos + 4] & 0xFFL) << 32
                        | ((long) bytes[pos + 5] & 0xFFL) << 40
                        | ((long) bytes[pos + 6] & 0xFFL) << 48);
            }
            throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    @Override
    public final void checkLastTagWas()
            throws InvalidProtocolException {
        // Passes only when readTag last reported end of input, or when no tag has been read yet.
        if (this.lastTag != 0) {
            throw new InvalidProtocolException("Protocol message end-group tag did not match expected tag.");
        }
    }

    @Override
    public final void popLimit(int oldLimit) {
        this.currentLimit = oldLimit;
        this.recomputeBufferSizeAfterLimit();
    }

    @Override
    public final boolean isAtEnd() {
        // bufferEnd is the pushed limit while one is active, so this reports the end of the
        // current sub-message, not of the whole slice.
        boolean atEnd = this.position == this.bufferEnd;
        return atEnd;
    }

    /**
     * Turns byteLimit into a limit relative to startPosition: startPosition 0, position 10 and
     * byteLimit 5 give limit 15. It throws for a negative byteLimit, for a sum that overflows to
     * negative, or for a limit beyond the enclosing one, and otherwise returns the old limit for
     * popLimit.
     */
    @Override
    public final int pushLimit(int byteLimit)
            throws InvalidProtocolException {
        if (byteLimit >= 0) {
            int pos = this.position;
            int start = this.startPosition;
            // pos becomes the count of bytes consumed so far; a huge byteLimit can overflow the
            // sum to negative, which the next check rejects.
            int newLimit = byteLimit + (pos -= start);
            if (newLimit >= 0) {
                int oldLimit = this.currentLimit;
                if (newLimit <= oldLimit) {
                    this.currentLimit = newLimit;
                    this.recomputeBufferSizeAfterLimit();
                    return oldLimit;
                }
                throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
            }
            throw new InvalidProtocolException("Failed to parse the message.");
        }
        throw new InvalidProtocolException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
    }

    /**
     * First restores the full end, then trims bufferEnd back to startPosition + currentLimit when
     * that is shorter. For example, startPosition 0, full end 100 and limit 15 give overflow 85,
     * so bufferEnd becomes 15 and 85 is kept for the next recompute.
     */
    public final void recomputeBufferSizeAfterLimit() {
        int end;
        int bufferedSize;
        this.bufferEnd += this.bufferSizeAfterLimit;
        int limit = this.startPosition;
        // bufferedSize is the distance from startPosition to the full end and overflow is how far
        // it passes the limit; with no limit set (MAX_VALUE), overflow is negative and nothing is
        // hidden.
        int overflow = (bufferedSize = (end = this.bufferEnd) - limit) - (limit = this.currentLimit);
        if (overflow > 0) {
            this.bufferSizeAfterLimit = overflow;
            this.bufferEnd = end - overflow;
        } else {
            this.bufferSizeAfterLimit = 0;
        }
    }

    @Override
    public final int getTotalBytesRead() {
        // Counts from the construction offset, so a reader built at offset 4 that has consumed 3
        // bytes reports 3.
        return this.position - this.startPosition;
    }

    @Override
    public final int readTag() {
        try {
            // End of input, or of the current limit, is reported as tag 0, the same value
            // checkLastTagWas expects.
            if (this.isAtEnd()) {
                this.lastTag = 0;
                return 0;
            }
            int tag = this.readRawVarint32();
            this.lastTag = tag;
            // The field number is tag >>> 3 and the low three bits are the wire type. A tag such
            // as 0x02 has field 0 and is rejected, although lastTag already holds it.
            if (tag >>> 3 != 0) {
                return tag;
            }
            throw new InvalidProtocolException("Protocol message contained an invalid tag (zero).");
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }

    // Unrolled decoding when at least ten bytes remain; otherwise falls back to the byte-by-byte path.
    public final int readRawVarint32() {
        int pos = this.position;
        int limit = this.bufferEnd;
        if (limit != pos) {
            int next = pos + 1;
            byte[] bytes = this.buffer;
            byte first = bytes[pos];
            // A clear high bit means a single-byte varint with value 0 to 127; this case needs
            // only one byte, not ten.
            if (first >= 0) {
                this.position = next;
                return first;
            }
            // limit - next >= 9 means at least ten bytes lie from pos onward, so none of the
            // unrolled reads can pass bufferEnd.
            if (limit - next >= 9) {
                int end = pos + 2;
                // Bytes are XORed in sign-extended. Each continuation byte flips the sign of the
                // running value, so its sign after each step shows whether the byte just added
                // ended the varint. The XOR constants clear the leftover sign and continuation
                // bits.
                int value = bytes[next] << 7 ^ first;
                int result;
                // A negative value means byte two ended the varint. For example, bytes AC 02 give
                // 0xFFFFFEAC, and XOR with 0xFFFFFF80 leaves 300.
                if (value < 0) {
                    result = value ^ 0xFFFFFF80;
                } else {
                    int probe = pos + 3;
                    int value14 = bytes[end] << 14 ^ value;
                    if (value14 < 0) {
                        end = pos + 4;
                        int value21 = value14 ^ bytes[probe] << 21;
                        if (value21 >= 0) {
                            probe = pos + 5;
                            byte fifth = bytes[end];
                            result = value21 ^ fifth << 28 ^ 0xFE03F80;
                            // Bytes after the fifth cannot change the low 32 bits, so they are
                            // only scanned for the end of the varint, up to ten bytes in total as
                            // a sign-extended negative int32 needs.
                            if (fifth < 0) {
                                end = pos + 6;
                                if (bytes[probe] < 0) {
                                    probe = pos + 7;
                                    if (bytes[end] >= 0) {
                                        end = probe;
                                    } else {
                                        end = pos + 8;
                                        if (bytes[probe] < 0) {
                                            probe = pos + 9;
                                            if (bytes[end] >= 0) {
                                                end = probe;
                                            } else {
                                                pos += 10;
                                                if (bytes[probe] < 0) {
                                                    // The tenth byte still has its continuation bit set.
                                                    // The slow path re-reads from the unchanged position
                                                    // and throws for a malformed varint after ten bytes.
                                                    return (int) this.readRawVarint64SlowPath();
                                                }
                                                end = pos;
                                            }
                                        }
                                    }
                                }
                            } else {
                                end = probe;
                            }
                        } else {
                            result = 0xFFE03F80 ^ value21;
                        }
                    } else {
                        result = value14 ^ 0x3F80;
                        end = probe;
                    }
                }
                this.position = end;
                return result;
            }
        }
        // Reached when position is already at bufferEnd or fewer than ten bytes remain; in the
        // first case the slow path throws for truncation.
        return (int) this.readRawVarint64SlowPath();
    }

    // Unrolled decoding when at least ten bytes remain; otherwise falls back to the byte-by-byte path.
    public final long readRawVarint64() {
        int pos = this.position;
        int limit = this.bufferEnd;
        if (limit != pos) {
            int next = pos + 1;
            byte[] bytes = this.buffer;
            byte first = bytes[pos];
            if (first >= 0) {
                this.position = next;
                return first;
            }
            if (limit - next >= 9) {
                int end = pos + 2;
                int value = bytes[next] << 7 ^ first;
                long result;
                if (value < 0) {
                    result = value ^ 0xFFFFFF80;
                } else {
                    int probe = pos + 3;
                    int value14 = bytes[end] << 14 ^ value;
                    if (value14 >= 0) {
                        result = value14 ^ 0x3F80;
                        end = probe;
                    } else {
                        end = pos + 4;
                        int value21 = value14 ^ bytes[probe] << 21;
                        if (value21 < 0) {
                            result = 0xFFE03F80 ^ value21;
                        } else {
                            probe = pos + 5;
                            // From byte five on, the value is built as a long so bits from 28
                            // upward survive; the constants at each exit cancel the bits left by
                            // earlier bytes, as in readRawVarint32.
                            long value28 = value21 ^ (long) bytes[end] << 28;
                            if (value28 < 0L) {
                                end = pos + 6;
                                long value35 = value28 ^ (long) bytes[probe] << 35;
                                if (value35 < 0L) {
                                    result = value35 ^ -34093383808L;
                                } else {
                                    probe = pos + 7;
                                    value28 = value35 ^ (long) bytes[end] << 42;
                                    if (value28 >= 0L) {
                                        result = value28 ^ 4363953127296L;
                                        end = probe;
                                    } else {
                                        end = pos + 8;
                                        value35 = value28 ^ (long) bytes[probe] << 49;
                                        if (value35 >= 0L) {
                                            probe = pos + 9;
                                            result = value35 ^ (long) bytes[end] << 56 ^ 0xFE03F80FE03F80L;
                                            // A negative value after nine bytes means the ninth
                                            // byte continued, so a tenth byte is needed; if that
                                            // byte continues too, the slow path takes over and
                                            // throws.
                                            if (result < 0L) {
                                                pos += 10;
                                                if (bytes[probe] < 0L) {
                                                    return readRawVarint64SlowPath();
                                                }
                                                end = pos;
                                            } else {
                                                end = probe;
                                            }
                                        } else {
                                            result = value35 ^ -558586000294016L;
                                        }
                                    }
                                }
                            } else {
                                result = value28 ^ 266354560L;
                                end = probe;
                            }
                        }
                    }
                }
                this.position = end;
                return result;
            }
        }
        // Same fallback as readRawVarint32: an empty remainder or fewer than ten bytes goes byte
        // by byte.
        return readRawVarint64SlowPath();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast is erased, so the throwable keeps its real type; callers write throw
        // rethrow(...) only so the compiler sees the path end.
        throw (T) throwable;
    }

    /**
     * Reads one byte at a time from position, 7 value bits per byte with the lowest group first,
     * and stops at the first byte whose high bit is clear. At most ten bytes (shifts 0 to 63) are
     * read, and position advances as it goes, so an error leaves it mid-varint.
     */
    public final long readRawVarint64SlowPath() {
        try {
            long result = 0L;
            for (int shift = 0; shift < 64; shift += 7) {
                int pos = this.position;
                if (pos != this.bufferEnd) {
                    this.position = pos + 1;
                    byte b = this.buffer[pos];
                    long bits = b & 127;
                    // At shift 63 only the lowest bit of the byte fits in the long; any higher
                    // bits shift out.
                    result |= bits << shift;
                    if ((b & 128) == 0) {
                        return result;
                    }
                } else {
                    throw new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
                }
            }
            throw new InvalidProtocolException("CodedInputStream encountered a malformed varint.");
        } catch (Throwable throwable) {
            throw ProtoByteReader.rethrow(throwable);
        }
    }
}
