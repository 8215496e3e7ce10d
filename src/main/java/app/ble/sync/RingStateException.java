/*
 * Exception that ScanStartTask throws when the Bluetooth adapter has no LE scanner.
 */
package app.ble.sync;

public final class RingStateException extends IllegalStateException {
}
