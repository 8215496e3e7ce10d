/*
 * Runs a staged sync. Each stage requests one opcode from STAGE_OPCODES, and onResponse returns
 * the next command to send, or null. The ending flag is true while a sync runs. Record stages
 * gather fixed-size records across packets until an end marker arrives. Other stages finish on one
 * reply, and the opcode 65 reply is also checked against the current time. fail stops the sync and
 * keeps the error code.
 */
package app.device;

import m4.CycleReminders;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceProtocol {
    // Opcodes requested one after another during a sync, in stage order.
    public static final int[] STAGE_OPCODES = {1, 65, 19, 39, 34, 4, 81, 85, 84, 102, 87, 86, 98, 82, 83};
    public boolean ending;
    public boolean completed;
    public String error;
    /**
     * Set to deviceTimeZone only after the opcode 65 reply's time is within five minutes of now.
     */
    public TimeZone verifiedTimeZone;
    public int packetCount;
    public int stage;
    public int dataIndex;
    public int start;
    public TimeZone deviceTimeZone;
    /**
     * Copies of packets already accepted in the current stage, used to drop repeats. The set is
     * cleared when the stage advances and holds at most 4096 entries.
     */
    public final HashSet<ByteBuffer> receivedData = new HashSet<>();

    /**
     * Opcode 1 carries the time in deviceTimeZone. Opcodes with a record size above zero get
     * argument 2 when fromStart is true and 0 otherwise. All other opcodes are sent with no
     * argument.
     */
    public final byte[] nextPollCommand(long time, boolean fromStart) {
        int opcode = currentOpcode();
        if (opcode == 1) {
            // Clock set command: year, month, day, hour, minute and second of the device's time zone.
            int[] fields = new int[6];
            Calendar calendar = Calendar.getInstance(this.deviceTimeZone, Locale.US);
            calendar.setTimeInMillis(time);
            // Only the last two digits of the year are sent. Calendar months count from 0, so 1 is
            // added.
            fields[0] = CycleReminders.encodeDatePart(calendar.get(Calendar.YEAR) % 100);
            fields[1] = CycleReminders.encodeDatePart(calendar.get(Calendar.MONTH) + 1);
            fields[2] = CycleReminders.encodeDatePart(calendar.get(Calendar.DAY_OF_MONTH));
            fields[3] = CycleReminders.encodeDatePart(calendar.get(Calendar.HOUR_OF_DAY));
            fields[4] = CycleReminders.encodeDatePart(calendar.get(Calendar.MINUTE));
            fields[5] = CycleReminders.encodeDatePart(calendar.get(Calendar.SECOND));
            return CycleReminders.buildCommand(1, fields);
        }
        if (CycleReminders.recordSize(opcode) > 0) {
            return CycleReminders.buildCommand(opcode, !fromStart ? 0 : 2);
        }
        return CycleReminders.buildCommand(opcode);
    }

    public final int currentOpcode() {
        if (this.ending) {
            return STAGE_OPCODES[this.stage];
        }
        return 0;
    }

    public final void fail(String error) {
        this.ending = false;
        this.completed = false;
        this.error = error;
    }

    public final byte[] onResponse(byte[] data, long now, long commandTime) {
        if (this.ending && data != null && data.length != 0) {
            int opcode = data[0] & 0xff;
            if (currentOpcode() == 1 && opcode == 129) {
                fail("DEVICE_CLOCK_SET_FAILED");
                return null;
            }
            if (opcode == currentOpcode()) {
                // The packet is cloned before wrapping, so later changes to the caller's array
                // cannot alter the stored copy used to spot repeats.
                ByteBuffer wrap = ByteBuffer.wrap(data.clone());
                HashSet<ByteBuffer> received = this.receivedData;
                // Packets the device sends again are ignored.
                if (!received.contains(wrap)) {
                    int size = CycleReminders.recordSize(opcode);
                    if (size > 0) {
                        int length = data.length;
                        // A trailing "opcode, 0xFF" pair marks the last packet of the stage.
                        boolean hasComplete = length >= 2 && (length - 2) % size == 0
                                && (data[length - 2] & 0xff) == opcode && (data[length - 1] & 0xff) == 255;
                        // Example with record size 8: a 26-byte packet ending in the opcode and
                        // then 0xFF holds 3 records and closes the stage. A 24-byte packet without
                        // the marker also holds 3 records, but the stage stays open.
                        if (hasComplete) {
                            length -= 2;
                        }
                        if (length % size != 0) {
                            fail("SYNC_INCOMPLETE");
                            return null;
                        }
                        for (int offset = 0; offset < length; offset += size) {
                            if ((data[offset] & 0xff) != opcode) {
                                fail("SYNC_INCOMPLETE");
                                return null;
                            }
                        }
                        // Once 4096 packets are stored, the next new one fails the sync.
                        if (received.size() >= 4096) {
                            fail("SYNC_INCOMPLETE");
                            return null;
                        }
                        received.add(wrap);
                        this.packetCount++;
                        this.dataIndex += length / size;
                        if (!hasComplete) {
                            return null;
                        }
                    } else {
                        if (opcode == 65) {
                            TimeZone timeZone = this.deviceTimeZone;
                            String ascii;
                            String date;
                            // The time text starts at byte 1. Its dots become dashes so it parses
                            // as yyyy-MM-dd HH:mm:ss in deviceTimeZone.
                            if (data.length >= 7 && (data[0] & 0xff) == 65 && (ascii = CycleReminders.readAscii(data, 1)) != null) {
                                date = ascii.replace('.', '-');
                            } else {
                                date = null;
                            }
                            Long parseDateTime = CycleReminders.parseDateTime(date, timeZone, "yyyy-MM-dd HH:mm:ss");
                            // A missing or unparsable time fails the sync, and so does one more
                            // than 300000 ms from now.
                            if (parseDateTime == null || Math.abs(parseDateTime.longValue() - now) > 5 * 60 * 1000L) {
                                fail("DEVICE_CLOCK_MISMATCH");
                                return null;
                            }
                            this.verifiedTimeZone = this.deviceTimeZone;
                        }
                        this.packetCount++;
                    }
                    // Advancing resets start, dataIndex and the repeat set, but packetCount keeps
                    // counting across stages. Stage 15 is one past the last index of
                    // STAGE_OPCODES, so reaching it completes the sync.
                    this.stage++;
                    this.start = 0;
                    this.dataIndex = 0;
                    received.clear();
                    if (this.stage == 15) {
                        this.ending = false;
                        this.completed = true;
                        return null;
                    }
                    return nextPollCommand(commandTime, false);
                }
            }
        }
        return null;
    }
}
