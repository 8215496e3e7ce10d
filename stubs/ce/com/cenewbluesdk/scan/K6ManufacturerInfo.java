/*
 * Stand-in for the vendor ring SDK's advert classifier. A K6 ring advertises manufacturer data
 * under company id 0x4B36 whose first byte is its product id (pid); any other advert is not K6
 * (null). The service UUIDs are not needed for this.
 */
package ce.com.cenewbluesdk.scan;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;

public final class K6ManufacturerInfo {
    public static final int COMPANY_ID = 0x4B36;

    public final int pid;

    private K6ManufacturerInfo(int pid) {
        this.pid = pid;
    }

    public static K6ManufacturerInfo parse(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData) {
        byte[] data = manufacturerData == null ? null : manufacturerData.get(COMPANY_ID);
        if (data == null || data.length < 1) return null;
        return new K6ManufacturerInfo(data[0] & 0xFF);
    }
}
