/*
 * Holds a request spec, its body and a JSON context in final fields set once by the constructor,
 * with DEFAULT as a shared static task.
 */
package app.bridge;

import org.json.JSONObject;

public final class RequestEnvelope {
    public static final OverlayDismissTask DEFAULT = new OverlayDismissTask(27);
    public final JSONObject context;
    public final RequestSpec payload;
    public final RequestBody request;

    public RequestEnvelope(RequestSpec payload, JSONObject jsonObject, RequestBody request) {
        this.payload = payload;
        this.request = request;
        this.context = jsonObject;
    }
}
