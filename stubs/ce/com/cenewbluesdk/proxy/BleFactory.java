/*
 * Stand-in for the vendor ring SDK's factory: holds the K6 proxy that BluetoothHelper.initProxy
 * builds.
 */
package ce.com.cenewbluesdk.proxy;

public final class BleFactory {
    private static final BleFactory INSTANCE = new BleFactory();
    private volatile CEDevK6Proxy k6Proxy;

    public static BleFactory getInstance() {
        return INSTANCE;
    }

    public CEDevK6Proxy getK6Proxy() {
        return k6Proxy;
    }

    public void setK6Proxy(CEDevK6Proxy k6Proxy) {
        this.k6Proxy = k6Proxy;
    }
}
