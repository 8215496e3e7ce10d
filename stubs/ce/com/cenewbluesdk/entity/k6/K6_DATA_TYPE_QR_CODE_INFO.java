/*
 * Stand-in for the vendor ring SDK's QR-code entity; its parser decodes nothing, so it has no
 * fields.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_QR_CODE_INFO {
}
