/*
 * Stand-in for the vendor ring SDK's proxy base: the transport, the connection-state listener and
 * the packet queue that SrCallbackIdentity wraps.
 */
package ce.com.cenewbluesdk.proxy;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

public abstract class CEBluetoothProxyBase {
    protected CEBlueToothBase blueTooth;
    protected CEConnectUtilForAndroid5 connectUtil;
    protected CEDevQueue devQueue;
}
