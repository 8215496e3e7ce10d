/*
 * Drives a step-by-step exchange with the ring over a fixed plan of command codes. buildRequest
 * makes the packet for the current step. accept checks each reply against that step and
 * returns the next request to send, or null to keep waiting. nextStep advances until the plan runs
 * out and finished is set. Record steps may resume from the last record of a stored HexCodec
 * reference when the device clock checks out, and fall back to a full transfer if the received
 * tail does not match.
 */
package app.ble.sync;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import protocol.RingParser;
import timezone.ZoneTimeline;

public final class ClockSyncSession {
    /**
     * The extended plan inserts command 2 as the fourth step. In both plans, the 65 at step 0
     * supplies timeValid, step 1 sets the clock, and the 65 at step 2 verifies it.
     */
    public static final int[] COMMAND_PLAN = {65, 1, 65, 19, 39, 34, 4, 81, 85, 84, 102, 87, 86, 98, 82, 83};
    public static final int[] COMMAND_PLAN_EXTENDED = {65, 1, 65, 2, 19, 39, 34, 4, 81, 85, 84, 102, 87, 86, 98, 82, 83};
    /**
     * Pairs of {new clock bytes, earlier device clock bytes}, recorded whenever setting the clock
     * moves it backwards.
     */
    public final ArrayList candidates = new ArrayList();
    /**
     * The stored record this step resumes from, or null for a full transfer.
     */
    public byte[] pendingPrefix;
    public boolean active;
    public boolean finished;
    public String errorReason;
    public final String sessionId = UUID.randomUUID().toString();
    public volatile boolean cancelled;
    /**
     * Record totals indexed by the unsigned command byte, which is why there are 256 slots. A
     * terminating packet adds one extra.
     */
    public final int[] packetCounts = new int[256];
    /**
     * Per-step duplicate filter. ByteBuffer keys compare by content.
     */
    public final HashSet seenPackets = new HashSet();
    public int[] commandPlan = COMMAND_PLAN;
    public int stepIndex;
    public int pendingCount;
    public final HashMap patternsByCommand = new HashMap();
    public final HashSet unsupportedCommands = new HashSet();
    public byte[] currentTimeBytes;
    public byte[] lastDeviceDateBytes;
    public boolean timeValid;
    public int retries;
    public int packetCount;
    public int readCount;
    public final ArrayList recentPackets = new ArrayList();
    public long baseTimeMillis;
    public TimeZone ringZone;
    public TimeZone phoneZone;
    public ZoneTimeline zoneTimeline;
    public int[] rawValues;
    public String statusText;
    public HexCodec reference;

    /**
     * Also sets finished to false, so a failed session reads as neither active nor finished.
     */
    public final void fail(String reason) {
        this.active = false;
        this.finished = false;
        this.errorReason = reason;
    }

    /**
     * Compares unsigned bytes over the shorter length only. {0x25, 0x01} against {0x25} gives 0,
     * and 0x80 sorts above 0x7f.
     */
    public static int compareBytes(byte[] first, byte[] second) {
        int min = Math.min(first.length, second.length);
        for (int i = 0; i < min; i++) {
            int diff = (first[i] & 255) - (second[i] & 255);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // Decodes six BCD bytes (yy MM dd HH mm ss) as a UTC time
    public static Long parseBcdDate(byte[] bcd) {
        if (bcd == null || bcd.length != 6) {
            return null;
        }
        int[] fields = new int[6];
        for (int i = 0; i < 6; i++) {
            byte b = bcd[i];
            int high = (b >> 4) & 15;
            int low = b & 15;
            // Each nibble must be a decimal digit. 0x25 becomes 25, and 0x2a rejects the whole
            // date.
            if (high > 9 || low > 9) {
                return null;
            }
            fields[i] = (high * 10) + low;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        // Non-lenient mode makes an impossible field, such as day 30 in month 02, throw when the
        // time is read. That date becomes null.
        calendar.setLenient(false);
        try {
            calendar.set(fields[0] + 2000, fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
            return Long.valueOf(calendar.getTimeInMillis());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public final int currentCommand() {
        if (this.active) {
            return this.commandPlan[this.stepIndex];
        }
        return 0;
    }

    /**
     * Per-step counters and the duplicate filter are reset first. Reaching the plan length marks
     * the session finished and returns null, meaning there is nothing more to send.
     */
    public final byte[] nextStep(long nowMillis) {
        this.stepIndex++;
        this.retries = 0;
        this.pendingCount = 0;
        this.seenPackets.clear();
        if (this.stepIndex == this.commandPlan.length) {
            this.active = false;
            this.finished = true;
            return null;
        }
        return buildRequest(nowMillis, false);
    }

    public final byte[] accept(byte[] packet, long clockReference, long now) {
        if (this.active && packet != null && packet.length != 0) {
            // Command bytes are compared unsigned. 129 and 130 are 1 and 2 with the top bit set,
            // and they are treated as rejections of those steps.
            int command = packet[0] & 0xff;
            if (currentCommand() == 1 && command == 129) {
                fail("DEVICE_CLOCK_SET_FAILED");
                return null;
            }
            // A rejected command 2 step is not fatal: it is noted in statusText and the plan
            // moves on.
            if (currentCommand() == 2 && command == 130) {
                this.statusText = "rejected";
                this.packetCount++;
                return nextStep(now);
            }
            // Other commands, and repeats of a packet already seen in this step, fall through to
            // return null.
            if (command == currentCommand()) {
                ByteBuffer key = ByteBuffer.wrap(packet.clone());
                HashSet seen = this.seenPackets;
                if (!seen.contains(key)) {
                    int recordSize = RingParser.historyCountFor(command);
                    if (recordSize > 0) {
                        int length = packet.length;
                        // The last packet of a transfer ends with the command byte followed by 0xFF
                        boolean terminated = length >= 2 && (length - 2) % recordSize == 0
                                && (packet[length - 2] & 0xff) == command && (packet[length - 1] & 0xff) == 255;
                        // With recordSize 8, a 10-byte packet ending in the command then 0xFF is
                        // terminated and holds one record. An 8-byte packet is one record with
                        // more to come. A 9-byte packet fails.
                        if (terminated) {
                            length -= 2;
                        }
                        if (length % recordSize != 0) {
                            fail("SYNC_INCOMPLETE");
                            return null;
                        }
                        for (int offset = 0; offset < length; offset += recordSize) {
                            if ((packet[offset] & 0xff) != command) {
                                fail("SYNC_INCOMPLETE");
                                return null;
                            }
                        }
                        // The 4097th distinct packet in a step fails the session.
                        if (seen.size() >= 4096) {
                            fail("SYNC_INCOMPLETE");
                            return null;
                        }
                        seen.add(key);
                        this.packetCount++;
                        int recordCount = length / recordSize;
                        this.pendingCount += recordCount;
                        this.packetCounts[command] += recordCount + (terminated ? 1 : 0);
                        // While resuming, the window holds as many records as were stored for this
                        // command, so it can be compared against that stored list.
                        int windowSize = this.pendingPrefix == null ? 0 : ((byte[][]) this.reference.recordsByType.get(command)).length;
                        // Command 81 keys are 3 bytes and all others are 6. Each record copy also
                        // drops the command byte and then 1 or 2 more bytes.
                        int keyLength = command == 81 ? 3 : 6;
                        for (int offset = 0; offset < length; offset += recordSize) {
                            byte[] record = Arrays.copyOfRange(packet, offset + 1 + (command == 81 ? 1 : 2), offset + recordSize);
                            if (this.recentPackets.size() < 6) {
                                this.recentPackets.add(record);
                            }
                            if (windowSize > 0) {
                                if (this.recentWindow.size() == windowSize) {
                                    this.recentWindow.removeFirst();
                                }
                                this.recentWindow.addLast(record);
                            }
                        }
                        // Unterminated packets only accumulate, and the step completes on the
                        // terminating packet.
                        if (!terminated) {
                            return null;
                        }
                        if (this.pendingPrefix != null) {
                            byte[] newest = (byte[]) this.recentWindow.peekLast();
                            // The newest record's key must equal the resume key. Then the whole
                            // window must match the stored records key by key, and the newest must
                            // equal the prefix exactly.
                            if (newest != null && Arrays.equals(Arrays.copyOf(newest, keyLength), Arrays.copyOf(this.pendingPrefix, keyLength))) {
                                byte[][] stored = (byte[][]) this.reference.recordsByType.get(command);
                                boolean matches = false;
                                if (this.recentWindow.size() == stored.length && Arrays.equals(newest, this.pendingPrefix)) {
                                    matches = true;
                                    Iterator iterator = this.recentWindow.iterator();
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        byte[] record = (byte[]) iterator.next();
                                        if (!Arrays.equals(Arrays.copyOf(record, keyLength), Arrays.copyOf(stored[index], keyLength))) {
                                            matches = false;
                                            break;
                                        }
                                        index++;
                                    }
                                }
                                if (!matches) {
                                    // The received tail does not line up with the stored records: redo this step in full
                                    this.unsupportedCommands.add(command);
                                    // Adding the command to unsupportedCommands stops buildRequest
                                    // from resuming it again, so the reissued request is a full
                                    // transfer.
                                    this.retries = 0;
                                    this.pendingCount = 0;
                                    this.packetCounts[command] = 0;
                                    seen.clear();
                                    return buildRequest(now, false);
                                }
                            } else {
                                // When the newest record is not the resume point, the resume is
                                // dropped and the data is accepted as a full transfer that is not
                                // counted in readCount.
                                this.pendingPrefix = null;
                            }
                        }
                        if (this.pendingPrefix != null) {
                            this.readCount++;
                        }
                        // The pattern is kept only if each of the first records has a key strictly
                        // greater than the next. Any tie or increase stores an empty array, while
                        // zero or one record is kept as is.
                        boolean descending = true;
                        ArrayList recent = this.recentPackets;
                        for (int i = 1; i < recent.size(); i++) {
                            if (compareBytes(Arrays.copyOf((byte[]) recent.get(i - 1), keyLength),
                                    Arrays.copyOf((byte[]) recent.get(i), keyLength)) <= 0) {
                                descending = false;
                            }
                        }
                        byte[][] empty = new byte[0][];
                        this.patternsByCommand.put(command, descending ? (byte[][]) recent.toArray(empty) : empty);
                        this.pendingPrefix = null;
                    } else {
                        // The second 65, at step 2, reads the date text in phoneZone. It must lie
                        // within 300000 ms, which is five minutes, of clockReference.
                        if (command == 65 && this.stepIndex == 2) {
                            TimeZone zone = this.phoneZone;
                            String text;
                            String dateText;
                            if (packet.length >= 7 && (packet[0] & 0xff) == 65 && (text = RingParser.readDateText(packet, 1)) != null) {
                                dateText = text.replace('.', '-');
                            } else {
                                dateText = null;
                            }
                            Long deviceTime = RingParser.parseDate(dateText, zone, "yyyy-MM-dd HH:mm:ss");
                            if (deviceTime == null || Math.abs(deviceTime.longValue() - clockReference) > 300000L) {
                                fail("DEVICE_CLOCK_MISMATCH");
                                return null;
                            }
                            this.ringZone = this.phoneZone;
                        } else if (command == 65) {
                            byte[] dateBytes;
                            if (packet.length >= 7) {
                                dateBytes = Arrays.copyOfRange(packet, 1, 7);
                            } else {
                                dateBytes = null;
                            }
                            this.lastDeviceDateBytes = dateBytes;
                            // The first 65 reply's BCD date sets timeValid, which gates any resume
                            // in buildRequest.
                            Long deviceTime = parseBcdDate(dateBytes);
                            HexCodec reference = this.reference;
                            boolean valid;
                            if (reference != null && deviceTime != null) {
                                long savedAt = reference.localRefTime;
                                if (savedAt > 0L) {
                                    // An hour after sentTime, the allowed gap is 3600000/500 +
                                    // 120000 = 127200 ms. A zero savedAt, or a negative elapsed
                                    // time, rules the reference out.
                                    long sinceSent = now - reference.sentTime;
                                    long sinceSaved = now - savedAt;
                                    // The stored reference is trusted for a week, allowing a small clock drift
                                    valid = sinceSent >= 0L && sinceSaved >= 0L && sinceSaved < 604800000L
                                            && Math.abs(deviceTime.longValue() - (this.reference.deviceRefTime + sinceSent)) <= sinceSent / 500L + 120000L;
                                } else {
                                    valid = false;
                                }
                            } else {
                                valid = false;
                            }
                            this.timeValid = valid;
                        } else if (command == 2) {
                            this.statusText = "acknowledged";
                        }
                        // Every accepted non-record reply counts as one packet and advances the
                        // plan.
                        this.packetCount++;
                    }
                    return nextStep(now);
                }
            }
        }
        return null;
    }

    /**
     * With false, the step starts fresh: mode 0, recent records cleared and a new resume point
     * chosen. With true, it re-asks within the step using mode 2 and the existing pendingPrefix.
     */
    public final byte[] buildRequest(long nowMillis, boolean continuation) {
        int command = currentCommand();
        ArrayList candidates = this.candidates;
        int mode = 2;
        if (command == 1) {
            int[] fields = new int[6];
            // They are sent as a two-digit year and a one-based month.
            Calendar calendar = Calendar.getInstance(this.phoneZone, Locale.US);
            calendar.setTimeInMillis(nowMillis);
            fields[0] = RingParser.toBcd(calendar.get(Calendar.YEAR) % 100);
            fields[1] = RingParser.toBcd(calendar.get(Calendar.MONTH) + 1);
            fields[2] = RingParser.toBcd(calendar.get(Calendar.DAY_OF_MONTH));
            fields[3] = RingParser.toBcd(calendar.get(Calendar.HOUR_OF_DAY));
            fields[4] = RingParser.toBcd(calendar.get(Calendar.MINUTE));
            fields[5] = RingParser.toBcd(calendar.get(Calendar.SECOND));
            byte[] packet = RingParser.buildCommand(1, fields);
            this.baseTimeMillis = nowMillis;
            // Skipping the command byte aligns these bytes with lastDeviceDateBytes for the
            // backwards check.
            this.currentTimeBytes = Arrays.copyOfRange(packet, 1, 7);
            byte[] deviceDate = this.lastDeviceDateBytes;
            // Remember the span the device clock is moved back over
            if (deviceDate != null && compareBytes(deviceDate, this.currentTimeBytes) > 0) {
                candidates.add(new byte[][]{this.currentTimeBytes, this.lastDeviceDateBytes});
            }
            return packet;
        } else if (command == 2) {
            // The fifth value derives from the third. For example, rawValues[2] of 200 gives 83.
            return RingParser.buildCommand(2, new int[]{this.rawValues[0], this.rawValues[1], this.rawValues[2], this.rawValues[3],
                    (int) Math.round(this.rawValues[2] * 0.415d)});
        } else if (RingParser.historyCountFor(command) == 0) {
            return RingParser.buildCommand(command);
        } else {
            if (!continuation) {
                this.recentPackets.clear();
                this.recentWindow.clear();
                byte[] resumeFrom = null;
                // A resume is tried only after the first clock read validated the reference, and
                // only for a command that never failed a resume. The default resume point is the
                // last stored record.
                if (this.timeValid && !this.unsupportedCommands.contains(command)) {
                    byte[][] stored = (byte[][]) this.reference.recordsByType.get(command);
                    if (stored != null && stored.length != 0) {
                        byte[] lastRecord = stored[stored.length - 1];
                        resumeFrom = lastRecord;
                        // A stored record inside a span the clock was moved back over cannot anchor a resume
                        for (Object item : candidates) {
                            byte[][] range = (byte[][]) item;
                            int keyLength = command == 81 ? 3 : 6;
                            byte[] prefix = Arrays.copyOf(lastRecord, keyLength);
                            // A 3-byte key is inside a span when range[0] ≤ key ≤ range[1]. A
                            // 6-byte key is inside when range[0] < key ≤ range[1].
                            boolean outside = keyLength == 3
                                    ? compareBytes(prefix, Arrays.copyOf(range[0], 3)) < 0 || compareBytes(prefix, Arrays.copyOf(range[1], 3)) > 0
                                    : compareBytes(prefix, range[0]) <= 0 || compareBytes(prefix, range[1]) > 0;
                            if (!outside) {
                                resumeFrom = null;
                                break;
                            }
                        }
                    }
                }
                this.pendingPrefix = resumeFrom;
                mode = 0;
            }
            byte[] prefix = null;
            if (this.pendingPrefix != null) {
                prefix = Arrays.copyOf(this.pendingPrefix, command == 81 ? 3 : 6);
            }
            // The arguments are the mode, two zeros, then the prefix bytes. A fresh full transfer
            // sends {0,0,0}, while a resume sends six values for command 81 and nine for the
            // others.
            int[] args = new int[(prefix == null ? 0 : prefix.length) + 3];
            args[0] = mode;
            for (int i = 0; prefix != null && i < prefix.length; i++) {
                args[i + 3] = prefix[i] & 255;
            }
            return RingParser.buildCommand(command, args);
        }
    }

    /**
     * Sliding window of a resuming step's latest records, cleared together with recentPackets on
     * every fresh request.
     */
    public final ArrayDeque recentWindow = new ArrayDeque();
}
