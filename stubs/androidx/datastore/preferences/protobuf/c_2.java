/*
 * Stand-in for the vendor ring SDK's CEDevData factory, which R8 moved into this androidx package.
 * o(cmd, dataType) makes an empty packet with that command and data type.
 */
package androidx.datastore.preferences.protobuf;

import ce.com.cenewbluesdk.entity.CEDevData;

public final class c_2 {
    private c_2() {
    }

    public static CEDevData o(int cmd, int dataType) {
        return new CEDevData(cmd, dataType);
    }
}
