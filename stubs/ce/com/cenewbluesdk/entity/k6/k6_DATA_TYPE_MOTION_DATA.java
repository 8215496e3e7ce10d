/*
 * Stand-in for the vendor ring SDK's motion-data entity: throw speed, X and Y movement, and the
 * payload it was read from.
 */
package ce.com.cenewbluesdk.entity.k6;

public class k6_DATA_TYPE_MOTION_DATA {
    private int speed_Throw;
    private int x_Move_Distance;
    private int y_Move_Distance;
    private byte[] bytes;

    public int getSpeed_Throw() {
        return speed_Throw;
    }

    public void setSpeed_Throw(int speed_Throw) {
        this.speed_Throw = speed_Throw;
    }

    public int getX_Move_Distance() {
        return x_Move_Distance;
    }

    public void setX_Move_Distance(int x_Move_Distance) {
        this.x_Move_Distance = x_Move_Distance;
    }

    public int getY_Move_Distance() {
        return y_Move_Distance;
    }

    public void setY_Move_Distance(int y_Move_Distance) {
        this.y_Move_Distance = y_Move_Distance;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
