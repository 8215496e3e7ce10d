/*
 * Stand-in for the vendor ring SDK's navigation-command entity.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_NAVIGATION {
    private int cmd_type;

    public int getCmd_type() {
        return cmd_type;
    }

    public void setCmd_type(int cmd_type) {
        this.cmd_type = cmd_type;
    }
}
