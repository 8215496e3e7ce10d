/* Stand-in for Flutter's EventChannel.EventSink. */
package messaging;

public interface EventSink {
    void success(Object event);
}
