/*
 * Keeps an onoff flag plus start and end hour and minute as single bytes for data type 127.
 * getBytes packs them as onoff, start hour, start minute, end hour, end minute, and the byte[]
 * constructor unpacks the same order, so the fields survive a round trip. Setters truncate to a
 * byte and getters widen back to 0 to 255.
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.entity.BaseData;
import ce.com.cenewbluesdk.entity.CEDevData;

import java.io.Serializable;

public class K6_DATA_TYPE_HAND_RISE_SWITCH extends BaseData implements Serializable {

    byte onoff;
    byte start_hour;
    byte start_min;
    byte end_hour;
    byte end_min;

    /**
     * Adding a field means raising getItemSize and updating the indices here and in the byte[]
     * constructor together.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[getItemSize()];
        bytes[0] = onoff;
        bytes[1] = start_hour;
        bytes[2] = start_min;
        bytes[3] = end_hour;
        bytes[4] = end_min;
        return bytes;
    }

    public static int getItemSize() {
        // One byte for each of the five fields; toCEDevData also reports this as the item length.
        return 5;
    }

    public int getEnd_hour() {
        return end_hour & 0xFF;
    }

    public int getEnd_min() {
        return end_min & 0xFF;
    }

    public int getOnoff() {
        return onoff & 0xFF;
    }

    public int getStart_hour() {
        return start_hour & 0xFF;
    }

    public int getStart_min() {
        return start_min & 0xFF;
    }

    public void setEnd_hour(int end_hour) {
        this.end_hour = (byte) (end_hour & 0xFF);
    }

    public void setEnd_min(int end_min) {
        this.end_min = (byte) (end_min & 0xFF);
    }

    public void setOnoff(int onoff) {
        this.onoff = (byte) (onoff & 0xFF);
    }

    public void setStart_hour(int start_hour) {
        this.start_hour = (byte) (start_hour & 0xFF);
    }

    public void setStart_min(int start_min) {
        this.start_min = (byte) (start_min & 0xFF);
    }

    @Override
    public CEDevData toCEDevData() {
        // packet of data type 127 holding a single item
        CEDevData data = new CEDevData(1, 127);
        data.setData(getBytes());

        data.setItemL(getItemSize());
        data.setItemNumber(1);
        return data;
    }

    public K6_DATA_TYPE_HAND_RISE_SWITCH(){

    }

    /**
     * Needs at least five bytes or index 4 throws; no value is range checked, so an hour of 25 is
     * kept as is.
     */
    public K6_DATA_TYPE_HAND_RISE_SWITCH(byte[] serData) {
        onoff=serData[0];
        start_hour=serData[1];
        start_min=serData[2];
        end_hour=serData[3];
        end_min=serData[4];
    }
    public K6_DATA_TYPE_HAND_RISE_SWITCH(int onoff, int start_hour, int start_min, int end_hour, int end_min) {
        this.onoff = (byte) (onoff & 0xFF);
        this.start_hour = (byte) (start_hour & 0xFF);
        this.start_min = (byte) (start_min & 0xFF);
        this.end_hour = (byte) (end_hour & 0xFF);
        this.end_min = (byte) (end_min & 0xFF);
    }

}
