/*
 * Stand-in for the vendor ring SDK's received-data manager interface: listeners by tag.
 */
package ce.com.cenewbluesdk.proxy.interfaces;

public interface IK6AnalysiDevRcvDataManager {
    void addBleDataResultListener(String tag, K6BleDataResult listener);
}
