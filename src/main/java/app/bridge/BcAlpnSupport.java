/*
 * Reports and sets the application protocol negotiated over TLS on Bouncy Castle JSSE sockets.
 * isEnabled reads a feature flag, and setProtocols only changes the socket when isSupported
 * accepts it, which here returns false for every socket.
 */
package app.bridge;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.jsse.BCSSLParameters;
import org.bouncycastle.jsse.BCSSLSocket;

public final class BcAlpnSupport implements AlpnSupport {
  public static final BcAlpnCompanion COMPANION = new BcAlpnCompanion();

  @Override
  public boolean isEnabled() {
    return FeatureFlags.bouncyCastleAlpnSupport;
  }

  @Override
  public boolean isSupported(SSLSocket socket) {
    return false;
  }

  @Override
  public String getSelectedProtocol(SSLSocket socket) {
    // The socket must be a BCSSLSocket or the cast throws ClassCastException; a null or empty
    // protocol both come back as null, so callers test only for null.
    String protocol = ((BCSSLSocket) socket).getApplicationProtocol();
    return (protocol == null || protocol.equals("")) ? null : protocol;
  }

  @Override
  public void setProtocols(SSLSocket socket, String hostname, List protocols) {
    Preconditions.checkNotNullParameter(protocols, "protocols");
    if (isSupported(socket)) {
      BCSSLSocket bcSocket = (BCSSLSocket) socket;
      BCSSLParameters parameters = bcSocket.getParameters();
      ProtocolDefaults defaults = ProtocolDefaults.INSTANCE;
      // Copies the list into a String array, e.g. ["h2", "http/1.1"], then writes the whole
      // parameter set back.
      parameters.setApplicationProtocols(
          (String[]) ListUtils.copyOf(protocols).toArray(new String[0]));
      bcSocket.setParameters(parameters);
    }
  }
}
