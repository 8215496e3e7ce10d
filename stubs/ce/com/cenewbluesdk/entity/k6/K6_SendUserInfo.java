/*
 * Stand-in for the vendor ring SDK's user-info entity sent to the ring (data type 103): six
 * values, each two bytes low byte first, in constructor order. The app builds it as (0, sex,
 * age, height, weight, 1) from WearerParser's {sex, age, height, weight}.
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.entity.BaseData;
import ce.com.cenewbluesdk.entity.CEDevData;

public class K6_SendUserInfo extends BaseData {
    public static final int DATA_TYPE = 103;

    private final int[] values;

    public K6_SendUserInfo(int userId, int sex, int age, int height, int weight, int unit) {
        values = new int[]{userId, sex, age, height, weight, unit};
    }

    @Override
    public CEDevData toCEDevData() {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        CEDevData data = new CEDevData(1, DATA_TYPE);
        data.setData(bytes);
        data.setItemL(bytes.length);
        data.setItemNumber(1);
        return data;
    }
}
