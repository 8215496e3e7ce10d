/* Stand-in for Flutter's EventChannel: a named event stream on the messenger. */
package eventstream;

import messaging.BinaryMessenger;
import messaging.StreamHandler;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
