/*
 * Stand-in for the vendor ring SDK's base of entities that can be sent to the ring as a packet.
 */
package ce.com.cenewbluesdk.entity;

public abstract class BaseData {
    public abstract CEDevData toCEDevData();
}
