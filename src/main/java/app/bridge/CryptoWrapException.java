/*
 * Crypto exception subtype carrying an integer code and a wrapped cause.
 */
package app.bridge;

public final class CryptoWrapException extends CryptoException {
    public CryptoWrapException(int code, Exception cause) {
        super(code, cause);
    }
    public CryptoWrapException(int code, String msg, Exception cause) {
        super(code, msg, cause);
    }
}
