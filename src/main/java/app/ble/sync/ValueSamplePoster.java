/*
 * Runnable that emits a batch of sample values to the owning RingBridgePlugin, one onLiveReading call
 * per element, but only while plugin.measurementClock still accepts the batch's token. Kind 0 casts
 * each list element to Number; any other kind reads the "value" entry of each element as a Map.
 * Each emission is stamped with the wall-clock time at the moment it runs.
 */
package app.ble.sync;

import java.util.ArrayList;
import java.util.Map;

public final class ValueSamplePoster implements Runnable {
    public final int kind;
    public final RingBridgePlugin owner;
    public final long token;
    public final ArrayList values;
    public final int generation;

    public ValueSamplePoster(
            RingBridgePlugin owner,
            long token,
            ArrayList values,
            int generation,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.values = values;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                RingBridgePlugin plugin = this.owner;
                // A batch whose token measurementClock no longer reports as current is dropped
                // whole, so no element of a superseded batch reaches onLiveReading.
                if (plugin.measurementClock.isCurrent(this.token)) {
                    ArrayList values = this.values;
                    int size = values.size();
                    for (int i = 0; i < size; i++) {
                        Number num = (Number) values.get(i);
                        plugin.onLiveReading(generation, num, System.currentTimeMillis());
                    }
                }
                return;
            }
            default: {
                RingBridgePlugin plugin = this.owner;
                if (plugin.measurementClock.isCurrent(this.token)) {
                    ArrayList values = this.values;
                    int size = values.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = ((Map) values.get(i)).get("value");
                        Number num = (Number) obj;
                        plugin.onLiveReading(generation, num, System.currentTimeMillis());
                    }
                }
                return;
            }
        }
    }
}
