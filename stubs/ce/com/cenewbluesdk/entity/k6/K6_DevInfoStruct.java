/*
 * Stand-in for the vendor ring SDK's device information (software and hardware versions).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DevInfoStruct {
    private final String softwareVer;
    private final String hardwareVer;

    public K6_DevInfoStruct(String softwareVer, String hardwareVer) {
        this.softwareVer = softwareVer;
        this.hardwareVer = hardwareVer;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }
}
