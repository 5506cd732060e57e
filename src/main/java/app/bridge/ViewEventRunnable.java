/*
 * Delivers a JSON payload through an EventDispatcher when run. Event type 0 calls the
 * AFMA_updateActiveView function, and any other type sends the payload as an onVideoEvent.
 */
package app.bridge;

import org.json.JSONObject;

public final class ViewEventRunnable implements Runnable {
    public final JSONObject payload;
    public final EventDispatcher sender;
    public final int eventType;

    /**
     * Nothing is sent at construction; the dispatcher is used only when run executes.
     */
    public ViewEventRunnable(EventDispatcher eventDispatcher, JSONObject json, int eventType) {
        this.eventType = eventType;
        this.sender = eventDispatcher;
        this.payload = json;
    }

    @Override
    public final void run() {
        EventDispatcher eventDispatcher = this.sender;
        JSONObject json = this.payload;
        switch (this.eventType) {
            case 0:
                eventDispatcher.callFunction(json, "AFMA_updateActiveView");
                return;
            default:
                int mode = EventConstants.mode;
                eventDispatcher.sendEvent(json, "onVideoEvent");
                return;
        }
    }
}
