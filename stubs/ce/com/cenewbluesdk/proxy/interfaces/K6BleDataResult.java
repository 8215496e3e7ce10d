/*
 * Stand-in for the vendor ring SDK's result listener. Returning true stops the delivery of that
 * value to later listeners of the same tag.
 */
package ce.com.cenewbluesdk.proxy.interfaces;

public interface K6BleDataResult {
    boolean bleDataResult(Object data);
}
