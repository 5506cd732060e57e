/*
 * Runs the accept loop of one ConfigHolder server on its own thread. Each connection is handed to
 * the proxy executor, so a slow client never holds up the next accept.
 */
package app.bridge;

import java.io.IOException;
import java.net.Socket;

/**
 * Kind 24: the local media proxy's accept loop. While the server's flag is set, each accepted
 * connection gets a read timeout and is served by DispatchTask kind 24 on the proxy's executor.
 */
public final class CarouselTask implements Runnable {
    /** A client that sends no complete request within this time gets no answer. */
    static final int READ_TIMEOUT_MS = 15000;

    public final Object target;
    public final int kind;

    public CarouselTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                ConfigHolder holder = (ConfigHolder) target;
                // The flag is checked only after accept returns, so clearing it alone does not
                // wake a blocked loop. Closing the server socket does wake it.
                while (holder.flag.get()) {
                    try {
                        // Blocks until a client connects. An IOException while the socket is still
                        // open skips only that connection, and the loop keeps listening.
                        Socket socket = holder.resource.accept();
                        // The timeout applies to every read on this connection, so a stalled
                        // client frees its worker after 15 s.
                        socket.setSoTimeout(READ_TIMEOUT_MS);
                        holder.proxy.executor.execute(new DispatchTask(holder, 24, socket));
                    } catch (IOException e) {
                        // A closed server socket ends the loop; ensureServerStarted then starts a
                        // new server on the next request.
                        if (holder.resource.isClosed()) {
                            holder.flag.set(false);
                            return;
                        }
                    }
                }
                // Reached only when the loop check finds the flag false.
                return;
            }
        }
    }
}
