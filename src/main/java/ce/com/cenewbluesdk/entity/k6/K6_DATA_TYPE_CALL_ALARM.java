/*
 * Wraps a single onoff byte for data type 122: getBytes lays it out as a one-byte item,
 * toCEDevData wraps that item in a CEDevData, and the byte[] constructor reads it back from the
 * same position.
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.entity.BaseData;
import ce.com.cenewbluesdk.entity.CEDevData;

import java.io.Serializable;

public class K6_DATA_TYPE_CALL_ALARM   extends BaseData implements Serializable {
    byte onoff;

    public byte[] getBytes() {
        byte[] bytes = new byte[getItemSize()];
        bytes[0] =onoff;
        return bytes;
    }

    public static int getItemSize() {
        return 1;
    }


    public int getOnoff() {
        // Masking reads the byte as unsigned, so a stored 0xFF comes back as 255 rather than -1.
        return onoff & 0xFF;
    }

    public void setOnoff(byte onoff) {
        this.onoff = onoff;
    }

    @Override
    public CEDevData toCEDevData() {
        // packet of data type 122 holding a single item
        CEDevData data = new CEDevData(1, 122);
        data.setData(getBytes());

        data.setItemL(getItemSize());
        data.setItemNumber(1);
        return data;
    }

    public K6_DATA_TYPE_CALL_ALARM(){

    }

    public K6_DATA_TYPE_CALL_ALARM(byte[] serData) {
        onoff=serData[0];
    }
    public K6_DATA_TYPE_CALL_ALARM(int onoff) {
        this.onoff = (byte) (onoff & 0xFF);
    }

}
