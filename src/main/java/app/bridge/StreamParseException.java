/*
 * Exception that forwards a message, an IOException cause and two field numbers unchanged to
 * BaseIOException, adding nothing else.
 */
package app.bridge;

import java.io.IOException;

public final class StreamParseException extends BaseIOException {
    public StreamParseException(String message, IOException cause, int fieldNumber,
            int unfinishedDetectedFieldNumber) {
        super(message, cause, fieldNumber, unfinishedDetectedFieldNumber);
    }
}
