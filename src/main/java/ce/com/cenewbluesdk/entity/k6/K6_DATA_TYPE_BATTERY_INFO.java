/*
 * Holds a battery level and a charger flag as plain values with getters, setters and a
 * two-argument constructor; unlike the other types here, it builds no byte packet from them.
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.entity.BaseData;
import ce.com.cenewbluesdk.entity.CEDevData;

import java.io.Serializable;

public class K6_DATA_TYPE_BATTERY_INFO extends BaseData implements Serializable {
    private int battery;
    private boolean chargerStatus;


    public int getBattery() {
        return battery;
    }

    public boolean isChargerStatus() {
        return chargerStatus;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setChargerStatus(boolean chargerStatus) {
        this.chargerStatus = chargerStatus;
    }

    @Override
    public CEDevData toCEDevData() {
        return null;
    }

    public K6_DATA_TYPE_BATTERY_INFO(){

    }

    /**
     * Stores both values as given, with no range check on battery.
     */
    public K6_DATA_TYPE_BATTERY_INFO(int battery,boolean chargerStatus) {

        this.battery=battery;
        this.chargerStatus=chargerStatus;
    }

}
