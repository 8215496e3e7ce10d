package app.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import ce.com.cenewbluesdk.proxy.SrCallbackIdentity;
import ce.com.cenewbluesdk.proxy.interfaces.IK6AnalysiDevRcvDataManager;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;
import ce.com.cenewbluesdk.scan.K6ManufacturerInfo;

import com.alibaba.fastjson.parser.ParserConfig;
import com.drasanix.health.ring_bridge.FirmwareService;

import firmware.WatchdogTask;
import listeners.HeartDataListener;
import oxygen.OxygenSettings;
import scan.ScanFollowUp;
import tasks.PendingAction;
import util.CycleReminders;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

@SuppressLint("MissingPermission")
public final class RingPlugin implements b6.b_2, f6.m_2, f6.h_2, c6.a_2, f6.p_2 {
    /** Methods refused while a firmware update is running. */
    public static final Set supportedMethods = f7.c_2.a0(
            new String[]{"startScan", "connect", "disconnect", "sync", "measure",
                    "measureOxygen", "updateFirmware", "startRecording",
                    "getOxygenMonitoring", "setOxygenMonitoring", "startPractice"});
    /**
     * Tick returned by practiceClock.arm() in startPractice; endMeasurement and nextPracticeSample
     * post their follow-up TimeoutTasks with this value.
     */
    public long practiceTick;
    /**
     * Caller-supplied offset in milliseconds, added to the time since practiceStartedAt to give
     * elapsedMs in practice_sample events, so a resumed practice keeps counting from where it left
     * off.
     */
    public long practiceOffsetMs;
    public long practiceStartedAt;
    /**
     * SystemClock.elapsedRealtime() deadline, practiceStartedAt plus remainingMs; both
     * nextPracticeSample and onReading end the practice as "completed" once it is reached.
     */
    public long practiceDeadline;
    /**
     * Copy of the tick from the last beginMeasurement; measureClock is the guard that decides
     * whether a later tick is still current.
     */
    public volatile long measureTick;
    /**
     * Gate checked by handleScanResult on every result; stopScanning and disconnect clear it, so
     * results that arrive late are dropped.
     */
    public volatile boolean scanning;
    /**
     * Batch and record counters reported in every sync_state event; both sync paths reset them to
     * zero before a sync starts, and storeRecords raises them only when asked to count.
     */
    public int receivedBatches;
    public int receivedRecords;
    /**
     * "sr", "x3" or null when nothing is connected; event builders fall back to "sr" when it is
     * null.
     */
    public volatile String vendor;
    public ScanResultCallback scanCallback;
    /**
     * Current X3 connection; isCurrentX3Gatt compares callbacks against it by identity, and
     * disconnect nulls it before closing so a late callback for the old object fails that check.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True from the moment drainWriteQueue starts a write; only one write is outstanding at a
     * time, and busy checks across K and startPractice refuse new work while it is set.
     */
    public boolean writeInFlight;
    /**
     * Must be true before X3 sync, measurement, recording, firmware mode or oxygen commands are
     * accepted; disconnect clears it.
     */
    public boolean characteristicReady;
    /**
     * Current X3 sync state machine; its active flag, together with writeQueue and writeInFlight,
     * is what the busy checks test.
     */
    public volatile DeviceProtocol syncSession;
    public Object tag;
    /**
     * Reason sent with the last sync_state; storeRecords re-emits syncState with it unchanged when
     * an X3 batch arrives outside an active sync.
     */
    public volatile String syncReason;
    public Context context;
    public a4.d_2 channel;
    public b1.o_2 eventChannel;
    public InboxDatabase inbox;
    public f6.g_2 eventSink;
    public Activity activity;
    public c6.b_2 binding;
    public BluetoothHelper helper;
    public volatile String userId;
    public volatile String connectedUserId;
    public volatile String deviceId;
    public volatile String deviceAddress;
    /**
     * Token of the last 120 second SyncSessionTask posted; armSyncWatchdog posts that long
     * watchdog only when sync.watchdogToken() returns a different value.
     */
    public int syncWatchdogToken;
    /**
     * Bumped by disconnect and onStorageError; callbacks, timers and events capture it so work
     * started before a bump can be told apart from current work.
     */
    public volatile int generation;
    public OxygenSettings oxygenSettings;
    public boolean connected;
    /**
     * Pending reply for get/setOxygenMonitoring; finishOxygenRequest answers it once and nulls it,
     * so a second finish call does nothing.
     */
    public e6.l_2 oxygenResult;
    public volatile String metric;
    /**
     * 0 when no recording runs, otherwise the raw data mode 1, 2 or 3 that K accepted.
     */
    public int recordingMode;
    /**
     * Device that the running measurement belongs to; stopMeasurement refuses when it no longer
     * matches deviceId.
     */
    public String measurementDeviceId;
    /**
     * Set when the ring first confirms the recording; before that a 181 reply aborts it as
     * RECORDING_REJECTED.
     */
    public boolean recordingStarted;
    /**
     * Latest accepted value, its receive time and the number of accepted values for the running
     * measurement; beginMeasurement and endMeasurement reset all three.
     */
    public Number lastReading;
    public long readingTime;
    /**
     * Non-null for the whole firmware update; while set, K refuses every name in supportedMethods
     * with FIRMWARE_BUSY.
     */
    public DfuSession firmwareSession;
    public int sampleCount;
    /**
     * The reply and task waiting on a permission dialog; only one request may be pending, and b,
     * cancelPermissionRequest and a failed request clear both fields together.
     */
    public e6.l_2 permissionResult;
    public volatile long measureStartedAt;
    public SessionCallable permissionCallback;
    public String practiceSessionId;
    /**
     * Counts practice samples started; nextPracticeSample takes it modulo the number of practice
     * metrics to rotate through them.
     */
    public int metricIndex;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so packet parsing, inbox inserts and practice events run in the order they
     * were submitted; onAttachedToEngine replaces it if a previous detach shut it down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Per-metric support for the connected SR ring, read as a Map; only an explicit Boolean.FALSE
     * marks a metric unsupported, and disconnect resets it.
     */
    public Object metricSupport = t6.p_2.a;
    public List practiceMetrics = t6.o_2.a;
    /**
     * Each guard hands out ticks with arm(), invalidates them with cancel() and answers
     * isCurrent(tick); one guard per kind of timed work keeps timeouts of different operations
     * from cancelling each other.
     */
    public final ConnectionGuard practiceClock = new ConnectionGuard();
    public final ConnectionGuard measureClock = new ConnectionGuard();
    public final ConnectionGuard scanClock = new ConnectionGuard();
    public final ConnectionGuard sessionClock = new ConnectionGuard();
    /**
     * SR scan results keyed by upper-case address; handleScanResult removes the same address from
     * discoveredDevices when it lands here, so a ring listed as SR never also appears as X3.
     */
    public final LinkedHashMap scannedDevices = new LinkedHashMap<>();
    /**
     * Vendor label put on scan_state events by stopScanning.
     */
    public String scanVendor = "sr";
    /**
     * X3 scan results keyed by upper-case address; emitDevices lists them after the SR entries.
     */
    public final LinkedHashMap discoveredDevices = new LinkedHashMap<>();
    /**
     * Outgoing X3 commands; drainWriteQueue sends the head only when no write is in flight, and a
     * failed write start or disconnect clears the whole queue.
     */
    public final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    /**
     * Last sync state written by setSyncState, starting as "idle".
     */
    public volatile String syncState = "idle";
    public final ConnectionGuard syncClock = new ConnectionGuard();
    public final ConnectionGuard oxygenClock = new ConnectionGuard();
    public final ConnectionGuard recordingClock = new ConnectionGuard();
    /**
     * Request code of the current permission dialog; withPermissions changes it for every request
     * so b ignores results for older requests.
     */
    public int permissionRequestCode = 7318;
    /**
     * Registered when a firmware transfer starts and unregistered in stopFirmwareUpdate.
     */
    public final DfuProgressListener dfuProgressListener = new DfuProgressListener(this);

    /**
     * Bit 2 of mask drops the code and the ring is always told to stop. For example stopRecording
     * passes mask 6, so the code is null, while handleX3Packet passes mask 4, where bit 2 is clear
     * and RECORDING_REJECTED is kept.
     */
    public static void abortRecording(RingPlugin plugin, String state, String code, int mask) {
        plugin.stopRecording(state, (mask & 2) != 0 ? null : code, true);
    }

    /**
     * On API 31 and later the two runtime Bluetooth permissions are needed; earlier versions need
     * fine location for BLE scanning instead.
     */
    public static List requiredPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return t6.h_2.h0(new String[]{
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
            });
        }
        return CycleReminders.singleList("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Logs the exception class and its stack frames, then answers the call with PERMISSION_DENIED,
     * BLUETOOTH_OFF or SDK_ERROR. For SDK_ERROR only the simple class name is sent, so a missing
     * batchId in ackRecords reaches the caller as "IllegalStateException" and no exception message
     * is passed on.
     */
    public static void replyWithError(e6.l_2 result, Exception error) {
        String name = error.getClass().getName();
        StackTraceElement[] stackTrace = error.getStackTrace();
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (StackTraceElement element : stackTrace) {
            // The counter keeps the newline off the first frame, so frames come out as "at A\nat
            // B" with no leading blank line.
            if (++count > 1) {
                builder.append("\n");
            }
            builder.append("at " + element);
        }
        Log.e("RingBridge", name + "\n" + builder.toString());
        if (error instanceof SecurityException) {
            result.a("PERMISSION_DENIED", null, "Bluetooth permission is required");
            return;
        }
        if (error instanceof BluetoothOffException) {
            result.a("BLUETOOTH_OFF", null, "Turn Bluetooth on to connect a ring");
            return;
        }
        result.a("SDK_ERROR", null, error.getClass().getSimpleName());
    }

    /**
     * Stopping a scan on request uses the same "cancelled" reason as disconnect.
     */
    public static void cancelScanning(RingPlugin plugin) {
        plugin.stopScanning("cancelled");
    }

    /**
     * Results count only while this session is still the plugin's firmware session and this
     * callback is still its scan callback; stopDfuScan nulls the callback, so results that arrive
     * after it are dropped.
     */
    public static final void handleDfuScanResult(RingPlugin plugin, DfuSession session, ScanCallback callback,
                                                 ScanResult result) {
        if (plugin.firmwareSession == session && session.scanCallback == callback) {
            ScanRecord scanRecord = result.getScanRecord();
            String deviceName;
            // The advertised name is preferred; when the record or its name is missing, the system
            // device name is tried, and a SecurityException leaves the name null.
            if (scanRecord == null || (deviceName = scanRecord.getDeviceName()) == null) {
                deviceName = null;
                try {
                    deviceName = result.getDevice().getName();
                } catch (SecurityException ignored) {
                }
            }
            String address = result.getDevice().getAddress();
            String original = session.address;
            Locale locale = Locale.ROOT;
            String upperAddress = address.toUpperCase(locale);
            String upperOriginal = original.toUpperCase(locale);
            // Parses the last two hex digits of the ring's address. For AA:BB:CC:DD:EE:0F this
            // gives 15 and an expected bootloader address ending in 10; for an address ending in
            // FF, 256 & 0xff wraps to 00.
            int lastByte = Integer.parseInt(upperOriginal.substring(upperOriginal.length() - 2), 16);
            String prefix = upperOriginal.substring(0, upperOriginal.length() - 2);
            // The bootloader advertises at the ring's address with the last byte incremented.
            String bootloaderAddress = prefix.concat(String.format(locale, "%02X", lastByte + 1 & 0xff));
            // && binds tighter than ||, so the incremented address matches on its own, while the
            // ring's own address matches only when the name contains "dfu".
            if (upperAddress.equals(bootloaderAddress) || upperAddress.equals(upperOriginal)
                    && deviceName != null && deviceName.toLowerCase(locale).contains("dfu")) {
                plugin.stopDfuScan(session);
                plugin.startFirmwareTransfer(session, address);
            } else if (deviceName != null && deviceName.toLowerCase(locale).contains("dfu")) {
                boolean first = session.candidateAddress == null;
                if (first || result.getRssi() > session.candidateRssi) {
                    session.candidateAddress = address;
                    session.candidateRssi = result.getRssi();
                }
                // Only the first candidate posts the 3 second ScanFollowUp, because
                // candidateAddress is non-null from then on; searchDfuTarget resets it for a new
                // search.
                if (first) {
                    plugin.mainHandler.postDelayed(new ScanFollowUp(plugin, session, callback, 4), 3000L);
                }
            }
        }
    }

    /**
     * Receives one X3 notification with the generation and gatt it was captured for, the receive
     * time and the measurement tick of that moment.
     */
    public static final void handleX3Packet(RingPlugin plugin, int callbackGeneration, BluetoothGatt updatedGatt,
                                            byte[] packet, long receivedAt, long tick) {
        // Packets from an old connection or generation, empty packets, and packets arriving with
        // no device set are all dropped.
        if (!plugin.isCurrentX3Gatt(updatedGatt, callbackGeneration) || packet.length == 0) {
            return;
        }
        String device = plugin.deviceId;
        if (device == null) {
            return;
        }
        // An opcode 71 reply, the same opcode enterFirmwareMode writes, while the session is
        // "entering" means the ring took the firmware command. The link is dropped and the
        // bootloader searched for; disconnect leaves firmwareSession in place, so the search keeps
        // its session.
        if ((packet[0] & 0xff) == 71) {
            DfuSession session = plugin.firmwareSession;
            if (session != null && session.state.equals("entering")) {
                plugin.disconnect();
                plugin.searchDfuTarget(session);
                return;
            }
        }
        int opcode = packet[0] & 0xff;
        // Opcodes 53 and 181 belong to raw recording and go to the branch at the end; they are not
        // sent to BlePacketTask.
        if (opcode != 53 && opcode != 181) {
            String observedAt = CycleReminders.formatTimestamp(receivedAt);
            DeviceProtocol sync = plugin.syncSession;
            TimeZone deviceZone = sync != null ? sync.deviceTimeZone : null;
            boolean syncing = sync != null && sync.active;
            // Every other packet goes to BlePacketTask on the executor. The sync's device time
            // zone and active flag are captured now, before the branches below can change the
            // sync's state.
            plugin.executor.execute(new BlePacketTask(plugin, callbackGeneration, packet, observedAt, device,
                    deviceZone, receivedAt, syncing));
            // Opcodes 42 and 43, and 170 and 171 (each with bit 0x80 set), go to the oxygen state
            // machine instead of the measurement and sync handling.
            if (f7.c_2.a0(new Integer[]{42, 43, 170, 171}).contains(packet[0] & 0xff)) {
                OxygenSettings oxygen = plugin.oxygenSettings;
                if (oxygen != null) {
                    Boolean requested = (Boolean) oxygen.requestedEnabled;
                    int state = oxygen.state;
                    byte[] next;
                    // Replies count only in states 1 to 3 and at exactly 16 bytes. The checksum is
                    // checked by running applyChecksum on a clone and comparing its byte 15 with
                    // the received byte.
                    if (state >= 1 && state <= 3 && packet.length == 16) {
                        byte[] copy = (byte[]) packet.clone();
                        OxygenSettings.applyChecksum(copy);
                        if (copy[15] == packet[15]) {
                            int phase = oxygen.state;
                            int expected;
                            // State 2 waits for the write reply 42; states 1 and 3 wait for the
                            // read reply 43.
                            if (phase == 2) {
                                expected = 42;
                            } else {
                                expected = 43;
                            }
                            int reply = packet[0] & 0xff;
                            // The expected opcode with 0x80 set, such as 170 for a write, means
                            // the ring refuses the feature, and state 4 ends the exchange.
                            if (reply == (expected | 0x80)) {
                                oxygen.errorCode = "OXYGEN_UNSUPPORTED";
                                oxygen.state = 4;
                                next = null;
                            } else if (reply == expected) {
                                // A write that the ring acknowledges is not trusted as it stands:
                                // state 3 reads the setting back so it can be compared with
                                // pendingCommand.
                                if (phase == 2) {
                                    // Setting was written; read it back to confirm.
                                    oxygen.state = 3;
                                    next = new byte[16];
                                    next[0] = 43;
                                    next[1] = 2;
                                    OxygenSettings.applyChecksum(next);
                                } else if (packet[9] == 2) {
                                    byte mode = packet[1];
                                    // Byte 1 must be mode 0 or 2, and mode 2 also needs a valid
                                    // schedule; anything else ends the exchange with
                                    // OXYGEN_INVALID_RESPONSE.
                                    if (mode != 0 && mode != 2 || mode == 2 && !OxygenSettings.hasValidSchedule(packet)) {
                                        oxygen.errorCode = "OXYGEN_INVALID_RESPONSE";
                                        oxygen.state = 4;
                                        next = null;
                                    } else if (oxygen.state == 3 && !Arrays.equals(Arrays.copyOfRange(packet, 1, 10),
                                            Arrays.copyOfRange((byte[]) oxygen.pendingCommand, 1, 10))) {
                                        oxygen.errorCode = "OXYGEN_NOT_CONFIRMED";
                                        oxygen.state = 4;
                                        next = null;
                                    } else if (oxygen.state == 1 && requested != null
                                            && requested.booleanValue() != (packet[1] != 0)) {
                                        byte[] command = new byte[16];
                                        oxygen.pendingCommand = command;
                                        command[0] = 42;
                                        command[1] = (byte) (requested.booleanValue() ? 2 : 0);
                                        ((byte[]) oxygen.pendingCommand)[9] = 2;
                                        boolean keepSchedule = OxygenSettings.hasValidSchedule(packet);
                                        byte[] pending = (byte[]) oxygen.pendingCommand;
                                        if (keepSchedule) {
                                            System.arraycopy(packet, 2, pending, 2, 7);
                                        } else {
                                            pending[4] = 35;
                                            pending[5] = 89;
                                            pending[6] = 127;
                                            pending[7] = 60;
                                        }
                                        OxygenSettings.applyChecksum((byte[]) oxygen.pendingCommand);
                                        oxygen.state = 2;
                                        // A clone is queued so that pendingCommand stays as the
                                        // reference for the state 3 comparison.
                                        next = (byte[]) ((byte[]) oxygen.pendingCommand).clone();
                                    } else {
                                        // Decoding ends both paths: a get in state 1, and a set
                                        // whose state 3 read-back matched. Times come through
                                        // fromBcd, byte 6 is the weekday mask, and the interval is
                                        // little-endian, so bytes 7 = 0x3C and 8 = 0x00 give 60
                                        // minutes.
                                        Map settings = new LinkedHashMap<>();
                                        oxygen.settings = settings;
                                        settings.put("enabled", packet[1] != 0);
                                        settings.put("mode", packet[1] & 0xff);
                                        settings.put("startHour", OxygenSettings.fromBcd(packet[2]));
                                        settings.put("startMinute", OxygenSettings.fromBcd(packet[3]));
                                        settings.put("endHour", OxygenSettings.fromBcd(packet[4]));
                                        settings.put("endMinute", OxygenSettings.fromBcd(packet[5]));
                                        settings.put("weekdays", packet[6] & 0xff);
                                        int high = (packet[8] & 0xff) << 8;
                                        settings.put("intervalMinutes", packet[7] & 0xff | high);
                                        oxygen.state = 4;
                                        next = null;
                                    }
                                } else {
                                    next = null;
                                }
                            } else {
                                next = null;
                            }
                        } else {
                            next = null;
                        }
                    } else {
                        next = null;
                    }
                    // The error code is checked before settings and before next, so a failure ends
                    // the request even where a reply was also built.
                    String error = (String) oxygen.errorCode;
                    if (error != null) {
                        plugin.finishOxygenRequest(error);
                        return;
                    }
                    if ((LinkedHashMap) oxygen.settings != null) {
                        plugin.finishOxygenRequest(null);
                        return;
                    }
                    // Another command is needed: the oxygen clock is re-armed so the older 12
                    // second timeout no longer matches, and a fresh 12 second TimeoutTask is
                    // posted.
                    if (next != null) {
                        long oxygenTick = plugin.oxygenClock.arm();
                        plugin.writeQueue.add(next);
                        plugin.drainWriteQueue();
                        plugin.mainHandler.postDelayed(new TimeoutTask(plugin, oxygenTick, 4), 12000L);
                        return;
                    }
                }
            } else {
                try {
                    long now = System.currentTimeMillis();
                    int code = packet[0] & 0xff;
                    // Opcode 20 is the temperature reply. It must be 16 bytes, and byte 15 must
                    // equal the low byte of the sum of bytes 0 to 14.
                    if (code == 20) {
                        Number temperature;
                        if (packet.length == 16 && code == 20) {
                            int sum = 0;
                            for (int index = 0; index < 15; index++) {
                                sum += packet[index] & 0xff;
                            }
                            if ((sum & 0xff) == (packet[15] & 0xff)) {
                                // The two-byte value at offset 1 is in tenths, so 365 becomes
                                // 36.5; values are limited to the range -20 to 60.
                                temperature = CycleReminders.rangeChecked(
                                        CycleReminders.readUnsigned(packet, 1, 2) / 10.0, -20.0, 60.0, false);
                            } else {
                                temperature = null;
                            }
                        } else {
                            temperature = null;
                        }
                        // A temperature measurement finishes on its first valid reading, but only
                        // while its measurement tick is still current.
                        if (temperature != null && d7.h_2.a(plugin.metric, "temperature")
                                && plugin.measureClock.isCurrent(tick)) {
                            plugin.onReading(callbackGeneration, temperature, receivedAt);
                            plugin.finishMeasurement();
                            return;
                        }
                    } else {
                        // Activity-minute packets (opcode 82) are decoded only once a sync has
                        // reported the ring's time zone; without one they are left to
                        // BlePacketTask alone.
                        if (code == 82 && deviceZone != null) {
                            ArrayList blocks = CycleReminders.parseActivityMinutes(packet, deviceZone);
                            if (!blocks.isEmpty()) {
                                plugin.emit(t6.r_2.Y(new s6.c_2("type", "activity_minutes"),
                                        new s6.c_2("vendor", "x3"), new s6.c_2("deviceIdentifier", device),
                                        new s6.c_2("blocks", blocks)));
                            }
                        }
                        // Live readings go to the host whether or not a measurement runs; the
                        // value for the running metric is also recorded when the measurement tick
                        // is current.
                        LinkedHashMap reading = CycleReminders.parseLiveReading(observedAt, packet);
                        if (reading != null) {
                            plugin.emit(t6.r_2.Y(new s6.c_2("type", "live"), new s6.c_2("vendor", "x3"),
                                    new s6.c_2("deviceIdentifier", device), new s6.c_2("reading", reading)));
                            if (plugin.measureClock.isCurrent(tick)) {
                                String measured = plugin.metric;
                                // With no metric the lookup uses the empty key, so no value is
                                // found and nothing is recorded.
                                Object value = reading.get(measured == null ? "" : measured);
                                Number number;
                                if (value instanceof Number) {
                                    number = (Number) value;
                                } else {
                                    number = null;
                                }
                                if (number != null) {
                                    plugin.onReading(callbackGeneration, number, receivedAt);
                                }
                            }
                        }
                        // During an active sync the packet is handed to the protocol, and its
                        // result is checked in order: failure, completion, next command, then
                        // progress alone.
                        if (sync != null && sync.active) {
                            int progress = sync.progress;
                            byte[] command = sync.onPacket(packet, receivedAt, now);
                            String failure = sync.failureCode;
                            if (failure != null) {
                                plugin.failSync(failure);
                                return;
                            }
                            // On completion the watchdog clock is cancelled and command (9, 1, 0)
                            // is queued, the same command startX3Measurement sends after a
                            // measurement command.
                            if (sync.completed) {
                                plugin.syncClock.cancel();
                                plugin.setSyncState("completed", null);
                                plugin.writeQueue.add(CycleReminders.buildCommand(9, 1, 0));
                                plugin.drainWriteQueue();
                                return;
                            }
                            if (command != null) {
                                plugin.sendSyncCommand(command);
                                return;
                            }
                            // Progress without a new command still proves the ring is sending, so
                            // the watchdog is re-armed with fresh ticks.
                            if (sync.progress != progress) {
                                plugin.armSyncWatchdog();
                                return;
                            }
                        }
                    }
                } catch (Exception error) {
                    DeviceProtocol current = plugin.syncSession;
                    if (current != null && current.active) {
                        plugin.failSync("SYNC_INCOMPLETE");
                    } else {
                        plugin.emitError("SDK_PARSE_FAILED",
                                "\u6307\u73af\u6570\u636e\u672a\u80fd\u89e3\u6790\uff0c\u539f\u59cb\u6570\u636e\u5df2\u4fdd\u5b58\u3002");
                    }
                }
            }
        } else {
            // Recording replies are ignored unless a recording mode is set.
            int mode = plugin.recordingMode;
            if (mode != 0) {
                if (opcode == 181) {
                    if (!plugin.recordingStarted) {
                        abortRecording(plugin, "failed", "RECORDING_REJECTED", 4);
                        return;
                    }
                } else if (packet.length == 16) {
                    // A 16-byte reply carrying the current mode in byte 1 and 1 in byte 2 confirms
                    // the start, and only the first such reply emits "started".
                    if (packet[1] == mode && packet[2] == 1 && !plugin.recordingStarted) {
                        plugin.recordingStarted = true;
                        sendRecordingEvent(plugin, "started", mode, null, null, 12);
                        return;
                    }
                } else if (packet.length >= 10 && packet[9] == mode) {
                    if (!plugin.recordingStarted) {
                        plugin.recordingStarted = true;
                        sendRecordingEvent(plugin, "started", mode, null, null, 12);
                    }
                    Map fields = t6.r_2.Y(new s6.c_2("receivedAt", receivedAt),
                            new s6.c_2("packet", Base64.encodeToString(packet, 2)));
                    sendRecordingEvent(plugin, "data", mode, null, fields, 4);
                }
            }
        }
    }

    /**
     * Filter "x3" skips the SR pass and "sr" skips the X3 pass, so "auto" runs both. Each pass
     * drops results from another generation, user or scan tick, results after scanning stopped,
     * and (on API 26 and later) advertisements that cannot be connected to.
     */
    public static final void handleScanResult(String vendorFilter, RingPlugin plugin, int callbackGeneration,
                                              String scanUser, long tick, ScanResult result) {
        srResult:
        {
            if (!vendorFilter.equals("x3") && callbackGeneration == plugin.generation
                    && d7.h_2.a(scanUser, plugin.userId) && plugin.scanning && plugin.scanClock.isCurrent(tick)
                    && (Build.VERSION.SDK_INT < 26 || result.isConnectable())) {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    K6ManufacturerInfo info = K6ManufacturerInfo.parse(scanRecord.getServiceUuids(),
                            scanRecord.getManufacturerSpecificData());
                    // An SR ring must carry manufacturer info that the SDK can parse, with pid 5
                    // or more, and a non-blank name; breaking out of srResult lets the same result
                    // still be tried as X3.
                    if (info != null && info.pid >= 5) {
                        String deviceName = scanRecord.getDeviceName();
                        String name;
                        named:
                        {
                            if (deviceName != null) {
                                // The advertised name wins when it is non-empty after trimming;
                                // otherwise the trimmed system name is used, and a result with
                                // neither is not listed as SR.
                                String trimmed = i7.k_2.d0(deviceName).toString();
                                if (trimmed.length() > 0) {
                                    name = trimmed;
                                    break named;
                                }
                            }
                            String systemName = result.getDevice().getName();
                            if (systemName == null || (name = i7.k_2.d0(systemName).toString()).length() <= 0) {
                                name = null;
                            }
                            if (name == null) {
                                break srResult;
                            }
                        }
                        // An SR entry replaces any X3 entry for the same address, and the return
                        // keeps the X3 pass from listing it again.
                        String address = result.getDevice().getAddress().toUpperCase(Locale.ROOT);
                        plugin.discoveredDevices.remove(address);
                        plugin.scannedDevices.put(address, t6.r_2.Y(new s6.c_2("id", address),
                                new s6.c_2("address", address), new s6.c_2("name", name),
                                new s6.c_2("vendor", "sr"), new s6.c_2("rssi", result.getRssi())));
                        plugin.emitDevices();
                        return;
                    }
                }
            }
        }
        if (!vendorFilter.equals("sr") && callbackGeneration == plugin.generation
                && d7.h_2.a(scanUser, plugin.userId) && plugin.scanning && plugin.scanClock.isCurrent(tick)
                && (Build.VERSION.SDK_INT < 26 || result.isConnectable())) {
            String systemName = null;
            try {
                systemName = result.getDevice().getName();
            } catch (SecurityException ignored) {
            }
            ScanRecord scanRecord = result.getScanRecord();
            String name;
            named:
            {
                if (scanRecord != null) {
                    String deviceName = scanRecord.getDeviceName();
                    if (deviceName != null) {
                        String trimmed = i7.k_2.d0(deviceName).toString();
                        if (trimmed.length() > 0) {
                            name = trimmed;
                            break named;
                        }
                    }
                }
                // X3 falls back to the system name, which may trim to an empty string, and the
                // empty string is used when there is none, so X3 results are never skipped for
                // lack of a name.
                if (systemName != null) {
                    name = i7.k_2.d0(systemName).toString();
                } else {
                    name = null;
                }
                if (name == null) {
                    name = "";
                }
            }
            ScanRecord record = result.getScanRecord();
            byte[] manufacturerData;
            if (record != null) {
                manufacturerData = record.getManufacturerSpecificData(4660);
            } else {
                manufacturerData = null;
            }
            // A result counts as X3 when the manufacturer data for id 4660 is 8 bytes ending in 35
            // and 1, or when the upper-cased name starts with X3 or CUSA.
            boolean x3Advert = manufacturerData != null && manufacturerData.length == 8
                    && manufacturerData[6] == 35 && manufacturerData[7] == 1;
            Locale locale = Locale.ROOT;
            String upperName = name.toUpperCase(locale);
            if (x3Advert || upperName.startsWith("X3") || upperName.startsWith("CUSA")) {
                String address = result.getDevice().getAddress().toUpperCase(locale);
                Map known = (Map) plugin.scannedDevices.get(address);
                // An address already listed as SR is not taken over by an X3 advertisement.
                if (!d7.h_2.a(known != null ? known.get("vendor") : null, "sr")) {
                    plugin.discoveredDevices.put(address, t6.r_2.Y(new s6.c_2("id", address),
                            new s6.c_2("address", address), new s6.c_2("name", name),
                            new s6.c_2("vendor", "x3"), new s6.c_2("rssi", result.getRssi())));
                    plugin.emitDevices();
                }
            }
        }
    }

    /**
     * Bit 4 of mask drops the code and bit 8 replaces extras, so mask 12 sends a bare "started"
     * and mask 8 keeps the code. Without a device nothing is sent.
     */
    public static void sendRecordingEvent(RingPlugin plugin, String state, int mode,
                                          String code, Map extras, int mask) {
        if ((mask & 4) != 0) {
            code = null;
        }
        if ((mask & 8) != 0) {
            extras = t6.p_2.a;
        }
        String identifier = plugin.deviceId;
        if (identifier == null) {
            return;
        }
        Map event = t6.r_2.Z(new s6.c_2("type", "recording"), new s6.c_2("vendor", "x3"),
                new s6.c_2("deviceIdentifier", identifier), new s6.c_2("mode", mode), new s6.c_2("state", state));
        if (code != null) {
            event.put("code", code);
        }
        // The extras are merged over the base fields, so the data event carries receivedAt and
        // packet next to type, mode and state.
        plugin.emit(t6.r_2.a0(event, extras));
    }

    /**
     * Runs again after a detach, so the shut-down executor is replaced before the inbox and
     * handlers are set up.
     */
    @Override
    public final void onAttachedToEngine(b6.a_2 binding) {
        f6.f_2 messenger = binding.c;
        Context context = binding.a;
        this.context = context;
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        this.inbox = new InboxDatabase(this.context, "ring_inbox.db", null, 1);
        a4.d_2 channel = new a4.d_2(messenger, "cusa/ring");
        channel.s(this);
        this.channel = channel;
        b1.o_2 eventChannel = new b1.o_2(messenger, "cusa/ring/events");
        eventChannel.U(this);
        this.eventChannel = eventChannel;
    }

    /**
     * Order matters: firmware work and the connection are torn down while the executor still runs,
     * the handlers are unset, and the inbox task is queued before shutdown so it runs after every
     * storage task already waiting.
     */
    @Override
    public final void onDetachedFromEngine(b6.a_2 binding) {
        stopFirmwareUpdate(false);
        disconnect();
        detachActivity();
        this.channel.s(null);
        this.eventChannel.U(null);
        this.eventSink = null;
        this.executor.execute(new runners.TargetTask(25, inbox));
        this.executor.shutdown();
    }

    /**
     * Adding this plugin to the set in the binding's c field is what routes permission results to
     * b; detachActivity removes it again.
     */
    @Override
    public final void onAttachedToActivity(c6.b_2 binding) {
        this.binding = binding;
        h.f0_2 bind = (h.f0_2) binding;
        this.activity = (Activity) bind.a;
        ((HashSet) bind.c).add(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        detachActivity();
    }

    @Override
    public final void onDetachedFromActivity() {
        detachActivity();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(c6.b_2 binding) {
        onAttachedToActivity(binding);
    }

    /**
     * Any pending permission request is cancelled first, because no activity is left to deliver
     * its result.
     */
    public final void detachActivity() {
        cancelPermissionRequest();
        c6.b_2 attachment = this.binding;
        if (attachment != null) {
            ((HashSet) ((h.f0_2) attachment).c).remove(this);
        }
        this.binding = null;
        this.activity = null;
    }

    /**
     * Stores the sink events are delivered through; onCancel clears it.
     */
    @Override
    public final void u(Object arguments, f6.g_2 events) {
        this.eventSink = events;
    }

    @Override
    public final void onCancel() {
        this.eventSink = null;
    }

    /**
     * The whole dispatch holds the plugin's lock, the same lock taken by disconnect, setSyncState
     * and the store methods, so a call never interleaves with a disconnect. Every exception is
     * turned into an error reply by replyWithError.
     */
    @Override
    public final void K(a4.a_2 call, e6.l_2 result) {
        synchronized (this) {
            try {
                String method = (String) call.b;
                if (firmwareSession != null && supportedMethods.contains(method)) {
                    result.a("FIRMWARE_BUSY", null, "Wait for the firmware update to finish");
                    return;
                }
                // An open oxygen exchange blocks everything that would write to the ring or start
                // another exchange; connect, scans, status and inbox calls still go through.
                if (oxygenSettings != null
                        && f7.c_2.a0(new String[]{"sync", "measure", "measureOxygen",
                        "startRecording", "updateFirmware", "getOxygenMonitoring",
                        "setOxygenMonitoring", "startPractice"}).contains(method)) {
                    result.a("OXYGEN_BUSY", null, "Wait for blood oxygen settings to be confirmed");
                    return;
                }
                // A practice owns the measurement slot, so stopMeasurement is blocked too.
                // startPractice is not blocked here, so a repeated start with the same session id
                // reaches startPractice and gets its metrics again.
                if (practiceSessionId != null
                        && f7.c_2.a0(new String[]{"sync", "measure", "measureOxygen",
                        "stopMeasurement", "startRecording", "updateFirmware",
                        "getOxygenMonitoring", "setOxygenMonitoring"}).contains(method)) {
                    result.a("MEASUREMENT_BUSY", null, "Practice is recording");
                    return;
                }
                switch (method) {
                    // Either preview flag picks another database file, but only before anyone has
                    // signed in; afterwards a switch throws and reaches the caller as SDK_ERROR.
                    case "setUser": {
                        String database;
                        if (d7.h_2.a(call.U("localExplorePreview"), Boolean.TRUE)) {
                            database = "ring_inbox_explore_local.db";
                        } else if (d7.h_2.a(call.U("hongKongPreview"), Boolean.TRUE)) {
                            database = "ring_inbox_hk_preview.db";
                        } else {
                            database = null;
                        }
                        if (database != null && !d7.h_2.a(inbox.getDatabaseName(), database)) {
                            if (this.userId != null) {
                                throw new IllegalStateException("Select storage before signing in");
                            }
                            inbox.close();
                            inbox = new InboxDatabase(context, database);
                        }
                        String newUserId = (String) call.U("userId");
                        // A change of user aborts a running firmware transfer and drops the
                        // connection, so no data is stored under the wrong user.
                        if (!d7.h_2.a(newUserId, this.userId)) {
                            stopFirmwareUpdate(true);
                            disconnect();
                        }
                        this.userId = newUserId;
                        result.d(null);
                        return;
                    }

                    // The id and address are trimmed and upper-cased because
                    // BluetoothAdapter.checkBluetoothAddress accepts only upper-case
                    // colon-separated addresses; when no address is given, the id is used as the
                    // address.
                    case "connect": {
                        String rawId = (String) call.U("id");
                        String id = rawId != null ? i7.k_2.d0(rawId).toString().toUpperCase(Locale.ROOT) : null;
                        if (this.userId == null) {
                            result.a("AUTH_REQUIRED", null, "Sign in first");
                            return;
                        }
                        String connectVendor = (String) call.U("vendor");
                        if (!d7.h_2.a(connectVendor, "sr") && !d7.h_2.a(connectVendor, "x3")) {
                            result.a("INVALID_VENDOR", null, "Choose an SR or X3 ring");
                            return;
                        }
                        String rawAddress = (String) call.U("address");
                        if (rawAddress == null) {
                            rawAddress = id;
                        }
                        String address = rawAddress != null
                                ? i7.k_2.d0(rawAddress).toString().toUpperCase(Locale.ROOT) : null;
                        if (id != null && id.length() != 0 && address != null
                                && BluetoothAdapter.checkBluetoothAddress(address)) {
                            // ConnectTask runs at once when all permissions are held, otherwise
                            // after the dialog grants them.
                            withPermissions(result, new ConnectTask(this, connectVendor, id, address));
                            return;
                        }
                        result.a("INVALID_DEVICE", null, "A valid ring Bluetooth address is required");
                        return;
                    }

                    // Without a userId argument the current user is purged; purging the current
                    // user first stops firmware work and disconnects.
                    case "purgeUser": {
                        String purgedUser = (String) call.U("userId");
                        if (purgedUser == null) {
                            purgedUser = this.userId;
                        }
                        if (d7.h_2.a(purgedUser, this.userId)) {
                            stopFirmwareUpdate(true);
                            disconnect();
                        }
                        if (purgedUser != null) {
                            inbox.purgeUser(purgedUser);
                        }
                        result.d(null);
                        return;
                    }

                    // Reports a fixed capability table: SR is always listed as available, while X3
                    // depends on the device having BLE. hardwareVerified is false for both.
                    case "status": {
                        List normalized = t6.h_2.h0(new String[]{
                                "heart_rate", "spo2", "hrv", "temperature", "steps",
                                "sleep_duration", "distance", "calories", "activity_duration"});
                        boolean bleSupported = context.getPackageManager()
                                .hasSystemFeature("android.hardware.bluetooth_le");
                        s6.c_2 sr = f7.d_2.N(t6.r_2.Y(
                                f7.d_2.N(Boolean.TRUE, "available"),
                                f7.d_2.N(Boolean.FALSE, "hardwareVerified"),
                                f7.d_2.N(t6.h_2.h0(new String[]{"heart_rate", "spo2", "hrv"}), "manualMetrics"),
                                f7.d_2.N(normalized, "normalizedMetrics")), "sr");
                        Map x3;
                        if (bleSupported) {
                            x3 = t6.r_2.Y(
                                    f7.d_2.N(Boolean.TRUE, "available"),
                                    f7.d_2.N(Boolean.FALSE, "hardwareVerified"),
                                    f7.d_2.N(t6.h_2.h0(new String[]{"heart_rate", "spo2", "temperature"}),
                                            "manualMetrics"),
                                    f7.d_2.N(normalized, "normalizedMetrics"),
                                    f7.d_2.N(Boolean.TRUE, "firmwareUpdate"),
                                    f7.d_2.N(Boolean.TRUE, "recording"));
                        } else {
                            x3 = t6.r_2.Y(
                                    f7.d_2.N(Boolean.FALSE, "available"),
                                    f7.d_2.N("BLE_UNSUPPORTED", "reason"),
                                    f7.d_2.N(t6.o_2.a, "manualMetrics"),
                                    f7.d_2.N(t6.o_2.a, "normalizedMetrics"));
                        }
                        result.d(t6.r_2.Y(
                                f7.d_2.N(t6.r_2.Y(sr, f7.d_2.N(x3, "x3")), "vendors"),
                                f7.d_2.N(connected, "connected"),
                                f7.d_2.N(deviceId, "id"),
                                f7.d_2.N(TimeZone.getDefault().getID(), "timezone")));
                        return;
                    }

                    case "startScan": {
                        if (this.userId == null) {
                            result.a("AUTH_REQUIRED", null, "Sign in first");
                            return;
                        }
                        String vendorFilter = (String) call.U("vendor");
                        if (vendorFilter == null) {
                            vendorFilter = "";
                        }
                        if (!d7.h_2.a(vendorFilter, "sr") && !d7.h_2.a(vendorFilter, "x3")
                                && !d7.h_2.a(vendorFilter, "auto")) {
                            result.a("INVALID_VENDOR", null, "Choose an SR or X3 ring");
                            return;
                        }
                        // Scanning is refused while any ring is set, connected or still
                        // connecting.
                        if (deviceId != null) {
                            result.a("CONNECTION_BUSY", null, "Disconnect the current ring before scanning");
                            return;
                        }
                        withPermissions(result, new StartScanTask(this, vendorFilter, 0));
                        return;
                    }

                    // Cancels a permission dialog opened by startScan before stopping the scan
                    // itself.
                    case "stopScan":
                        cancelPermissionRequest();
                        cancelScanning(this);
                        result.d(null);
                        return;

                    case "disconnect":
                        disconnect();
                        result.d(null);
                        return;

                    // Firmware updates are only for X3, and need a signed-in user, a valid id and
                    // address, and a non-empty package file.
                    case "updateFirmware": {
                        if (this.userId == null) {
                            result.a("AUTH_REQUIRED", null, "Sign in first");
                            return;
                        }
                        if (!d7.h_2.a(call.U("vendor"), "x3")) {
                            result.a("INVALID_VENDOR", null, "Only X3 rings take firmware updates");
                            return;
                        }
                        String rawId = (String) call.U("id");
                        String updateId = rawId != null
                                ? i7.k_2.d0(rawId).toString().toUpperCase(Locale.ROOT) : null;
                        // Without an explicit address, the connected ring's address is used only
                        // when its id matches the requested id; otherwise the id is used as the
                        // address.
                        String rawAddress = (String) call.U("address");
                        if (rawAddress == null) {
                            rawAddress = deviceAddress;
                            if (rawAddress == null || !d7.h_2.a(deviceId, updateId)) {
                                rawAddress = null;
                            }
                            if (rawAddress == null) {
                                rawAddress = updateId;
                            }
                        }
                        String updateAddress = rawAddress != null
                                ? i7.k_2.d0(rawAddress).toString().toUpperCase(Locale.ROOT) : null;
                        if (updateId == null || updateId.length() == 0 || updateAddress == null
                                || !BluetoothAdapter.checkBluetoothAddress(updateAddress)) {
                            result.a("INVALID_DEVICE", null, "A valid ring Bluetooth address is required");
                            return;
                        }
                        String packagePath = (String) call.U("path");
                        File packageFile = packagePath == null ? null : new File(packagePath);
                        if (packageFile == null || !packageFile.isFile() || packageFile.length() <= 0L) {
                            result.a("FIRMWARE_FILE_MISSING", null, "The firmware package is missing");
                            return;
                        }
                        DfuSession dfu = new DfuSession(updateId, updateAddress, packagePath);
                        // Resume needs no connection: StartScanTask in mode 1 goes straight to
                        // looking for the bootloader, but only while no ring is set.
                        if (d7.h_2.a(call.U("resume"), Boolean.TRUE)) {
                            if (deviceId != null) {
                                result.a("CONNECTION_BUSY", null, "Disconnect the current ring first");
                            } else {
                                withPermissions(result, new StartScanTask(this, dfu, 1));
                            }
                        } else if (!connected || !d7.h_2.a(connectedUserId, userId)
                                || !d7.h_2.a(vendor, "x3")
                                || !d7.h_2.a(deviceId, updateId)) {
                            result.a("NOT_CONNECTED", null, "Connect the ring first");
                        } else if (metric != null) {
                            result.a("MEASUREMENT_BUSY", null, "Finish the measurement before updating");
                        } else if (recordingMode != 0) {
                            result.a("RECORDING_BUSY", null, "Finish the recording before updating");
                        } else {
                            DeviceProtocol sync = syncSession;
                            // firmwareSession is set before enterFirmwareMode, so the 71 reply and
                            // write failures see the session in the "entering" state.
                            if (characteristicReady && (sync == null || !sync.active)
                                    && writeQueue.isEmpty() && !writeInFlight) {
                                firmwareSession = dfu;
                                enterFirmwareMode(dfu);
                                result.d(null);
                            } else {
                                result.a("SYNC_BUSY", null, "Wait for the current sync to finish");
                            }
                        }
                        return;
                    }

                    // Sync needs the connection to belong to the signed-in user and no running
                    // measurement or recording; X3 uses its own protocol and SR uses the SDK.
                    case "sync":
                        if (!connected || !d7.h_2.a(connectedUserId, userId)) {
                            result.a("NOT_CONNECTED", null, "Connect a ring first");
                        } else if (metric != null) {
                            result.a("MEASUREMENT_BUSY", null, "Finish the measurement before syncing");
                        } else if (recordingMode != 0) {
                            result.a("RECORDING_BUSY", null, "Finish the recording before syncing");
                        } else if (d7.h_2.a(vendor, "x3")) {
                            startX3Sync(result);
                        } else {
                            BluetoothHelper sdk = requireHelper();
                            // The counters are reset under the lock before the SDK starts sending,
                            // so the first sync_state shows zeros. The nested synchronized on the
                            // same object is re-entrant.
                            synchronized (this) {
                                receivedBatches = 0;
                                receivedRecords = 0;
                                setSyncState("requested", null);
                            }
                            sdk.synDevData();
                            sdk.getSendBlueData().sendDevInfo();
                            sdk.getSendBlueData().sendSyncInfo();
                            result.d(null);
                        }
                        return;

                    case "startRecording": {
                        int mode = 0;
                        Integer requestedMode = (Integer) call.U("mode");
                        if (requestedMode != null) {
                            mode = requestedMode;
                        }
                        // Only modes 1, 2 and 3 are accepted.
                        if (mode < 1 || mode >= 4) {
                            result.a("INVALID_MODE", null, "Choose raw data mode 1, 2 or 3");
                        } else if (!connected || !d7.h_2.a(connectedUserId, userId)
                                || !d7.h_2.a(vendor, "x3")) {
                            result.a("NOT_CONNECTED", null, "Connect an X3 ring first");
                        } else if (recordingMode != 0) {
                            result.a("RECORDING_BUSY", null, "A recording is already running");
                        } else if (metric != null) {
                            result.a("MEASUREMENT_BUSY", null, "Finish the measurement before recording");
                        } else {
                            DeviceProtocol sync = syncSession;
                            if (!characteristicReady || (sync != null && sync.active)
                                    || !writeQueue.isEmpty() || writeInFlight) {
                                result.a("SYNC_BUSY", null, "Wait for the current sync to finish");
                            } else {
                                Integer requested = (Integer) call.U("seconds");
                                // The recording length is 60 seconds when not given, passed with
                                // bounds 5 and 3600.
                                startRecording(mode, f7.d_2.h(requested != null ? requested.intValue() : 60, 5, 3600));
                                result.d(null);
                            }
                        }
                        return;
                    }

                    // Mask 6 drops the code, so the event reads "cancelled" with no code, and the
                    // ring is sent a stop.
                    case "stopRecording":
                        abortRecording(this, "cancelled", null, 6);
                        result.d(null);
                        return;

                    case "startPractice":
                        startPractice(call, result);
                        return;

                    // The practice ends only when the id matches the running session. The result
                    // goes to a PendingAction queued behind the practice event that endPractice
                    // queued on the same executor.
                    case "stopPractice":
                        if (d7.h_2.a(call.U("sessionId"), practiceSessionId)) {
                            endPractice("stopped");
                        }
                        this.executor.execute(new PendingAction(7, this, result));
                        return;

                    case "measure":
                    case "measureOxygen": {
                        String requestedMetric;
                        if (d7.h_2.a((String) call.b, "measureOxygen")) {
                            requestedMetric = "spo2";
                        } else {
                            requestedMetric = (String) call.U("metric");
                        }
                        // heart_rate and spo2 are accepted for any vendor, hrv only for SR and
                        // temperature only for X3. With no vendor, because nothing is connected,
                        // only the first two pass and then fail as NOT_CONNECTED.
                        if (!d7.h_2.a(requestedMetric, "heart_rate")
                                && !d7.h_2.a(requestedMetric, "spo2")
                                && !(d7.h_2.a(vendor, "sr") && d7.h_2.a(requestedMetric, "hrv"))
                                && !(d7.h_2.a(vendor, "x3") && d7.h_2.a(requestedMetric, "temperature"))) {
                            result.a("INVALID_METRIC", null, "This ring does not support this manual measurement");
                        } else if (!connected || !d7.h_2.a(connectedUserId, userId)) {
                            result.a("NOT_CONNECTED", null, "Connect a ring first");
                        } else if (metric != null) {
                            result.a("MEASUREMENT_BUSY", null, "A measurement is already running");
                        } else if (recordingMode != 0) {
                            result.a("RECORDING_BUSY", null, "Finish the recording before measuring");
                        } else if (d7.h_2.a(vendor, "sr")
                                && d7.h_2.a(((Map) metricSupport).get(requestedMetric), Boolean.FALSE)) {
                            result.a("MEASUREMENT_UNSUPPORTED", null, "This ring model does not support this measurement");
                        } else if (d7.h_2.a(vendor, "x3")) {
                            DeviceProtocol sync = syncSession;
                            if (!characteristicReady || (sync != null && sync.active)
                                    || !writeQueue.isEmpty() || writeInFlight) {
                                result.a("SYNC_BUSY", null, "Wait for the current sync to finish");
                            } else {
                                startX3Measurement(requestedMetric);
                                result.d(null);
                            }
                        } else {
                            startSrMeasurement(requireHelper(), requestedMetric);
                            result.d(null);
                        }
                        return;
                    }

                    // With no measurement running, the call succeeds and does nothing; a
                    // measurement belonging to another device is reported as NOT_CONNECTED.
                    case "stopMeasurement":
                        if (this.userId == null) {
                            result.a("AUTH_REQUIRED", null, "Sign in first");
                        } else if (metric == null) {
                            result.d(null);
                        } else if (!connected || !d7.h_2.a(connectedUserId, userId)
                                || !d7.h_2.a(measurementDeviceId, deviceId)) {
                            result.a("NOT_CONNECTED", null, "Connect a ring first");
                        } else {
                            stopMeasurementOnRing();
                            endMeasurement("cancelled", null);
                            result.d(null);
                        }
                        return;

                    case "getOxygenMonitoring":
                    case "setOxygenMonitoring": {
                        if (!d7.h_2.a(vendor, "x3")) {
                            result.a("OXYGEN_UNSUPPORTED", null, "This ring does not support automatic SpO2 settings");
                            return;
                        }
                        // Oxygen settings are read or written only for the ring and user named in
                        // the arguments, and only while that ring is connected and its
                        // characteristic is ready.
                        if (!connected || !characteristicReady
                                || !d7.h_2.a(connectedUserId, userId)
                                || !d7.h_2.a(call.U("userId"), userId)
                                || !d7.h_2.a(call.U("id"), deviceId)) {
                            result.a("NOT_CONNECTED", null, "Connect the selected X3 ring first");
                            return;
                        }
                        DeviceProtocol sync = syncSession;
                        if (metric != null || recordingMode != 0 || (sync != null && sync.active)
                                || writeInFlight || !writeQueue.isEmpty()) {
                            result.a("SYNC_BUSY", null, "Wait for the current ring operation to finish");
                            return;
                        }
                        // A set needs the enabled flag. A get passes null to OxygenSettings, so in
                        // state 1 no write is ever built and the read result is returned as it
                        // stands.
                        boolean hasSettings = d7.h_2.a((String) call.b, "setOxygenMonitoring");
                        Boolean enabled = (Boolean) call.U("enabled");
                        if (hasSettings && enabled == null) {
                            result.a("INVALID_ARGUMENT", null, "An enabled flag is required");
                            return;
                        }
                        OxygenSettings oxygen = new OxygenSettings(hasSettings ? enabled : null);
                        oxygenSettings = oxygen;
                        oxygenResult = result;
                        byte[] packet = oxygen.firstCommand();
                        // The reply is held in oxygenResult and answered later by
                        // finishOxygenRequest, from a matching packet or the 12 second
                        // TimeoutTask.
                        long tick = oxygenClock.arm();
                        writeQueue.add(packet);
                        drainWriteQueue();
                        mainHandler.postDelayed(new TimeoutTask(this, tick, 4), 12000L);
                        return;
                    }

                    // A missing batchId throws inside the try and is answered as SDK_ERROR; with
                    // nobody signed in, the acknowledgement succeeds without touching the inbox.
                    case "ackRecords": {
                        String batchIdentifier = (String) call.U("batchId");
                        if (batchIdentifier == null) {
                            throw new IllegalStateException("Missing batchId");
                        }
                        String currentUser = userId;
                        if (currentUser != null) {
                            inbox.ackRecords(currentUser, batchIdentifier);
                        }
                        result.d(null);
                        return;
                    }

                    case "ackRaw": {
                        Number lastIdentifier = (Number) call.U("lastId");
                        if (lastIdentifier == null) {
                            throw new IllegalStateException("Missing lastId");
                        }
                        long identifier = lastIdentifier.longValue();
                        String currentUser = userId;
                        if (currentUser != null) {
                            inbox.ackRaw(identifier, currentUser);
                        }
                        result.d(null);
                        return;
                    }

                    // With nobody signed in, drainRecords answers with t6.o_2.a and rawBatch
                    // answers null.
                    case "drainRecords": {
                        String drainUser = userId;
                        Object drained;
                        if (drainUser != null) {
                            drained = inbox.drainRecords(drainUser);
                        } else {
                            drained = t6.o_2.a;
                        }
                        result.d(drained);
                        return;
                    }

                    case "rawBatch": {
                        String rawUser = userId;
                        Object rawResult = null;
                        if (rawUser != null) {
                            // maxBytes is checked only when a user is signed in.
                            Integer limit = (Integer) call.U("maxBytes");
                            if (limit == null) {
                                throw new IllegalStateException("Missing maxBytes");
                            }
                            rawResult = inbox.rawBatch(limit, rawUser);
                        }
                        result.d(rawResult);
                        return;
                    }

                    default:
                        // Names not listed above fall through to result.b().
                        result.b();
                        return;
                }
            } catch (Exception error) {
                replyWithError(result, error);
            }
        }
    }

    /**
     * Emits "entering" before queuing opcode 71, so a write failure or the ring's 71 reply finds
     * the session in that state; PendingAction kind 6 is posted 1.5 seconds later.
     */
    public final void enterFirmwareMode(DfuSession session) {
        emitFirmwareState(session, "entering", null);
        byte[] command = CycleReminders.buildCommand(71);
        writeQueue.add(command);
        drainWriteQueue();
        Runnable task = new PendingAction(6, this, session);
        mainHandler.postDelayed(task, 1500L);
    }

    /**
     * A new listener replaces the old one, and the candidate is cleared so the first "dfu" device
     * found in this search schedules the follow-up again.
     */
    public final void searchDfuTarget(DfuSession session) {
        emitFirmwareState(session, "searching", null);
        ScanListener listener = new ScanListener(this, session);
        session.scanCallback = listener;
        session.candidateAddress = null;
        try {
            BluetoothLeScanner scanner = requireAdapter().getBluetoothLeScanner();
            if (scanner == null) {
                throw new BluetoothOffException();
            }
            // The scan has no filter, because the bootloader may advertise under a different
            // address and name; handleDfuScanResult picks the match.
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), listener);
        } catch (Exception exception) {
            failFirmware(session, "failed", "DFU_TARGET_NOT_FOUND");
            return;
        }
        // DfuTargetTask is posted with this listener and gives the search 30 seconds.
        Runnable task = new DfuTargetTask(this, session, listener, 0);
        mainHandler.postDelayed(task, 30000L);
    }

    /**
     * Stops the ring first, then ends the measurement as failed with no reading or completed with
     * the last one. Only X3 readings become a stored manual record here.
     */
    public final void finishMeasurement() {
        String measured = metric;
        if (measured == null) {
            return;
        }
        stopMeasurementOnRing();
        Number reading = lastReading;
        if (reading == null) {
            endMeasurement("failed", "MEASUREMENT_NO_READING");
            return;
        }
        String measuredDeviceId = deviceId;
        if (d7.h_2.a(vendor, "x3") && measuredDeviceId != null) {
            int measuredGeneration = generation;
            long observedAt = readingTime;
            int samples = sampleCount;
            // Temperature is a single reading, so its duration is 0 seconds; heart rate and SpO2
            // are recorded as 30 second measurements.
            int duration = measured.equals("temperature") ? 0 : 30;
            TimeZone timezone = TimeZone.getDefault();
            long imported = System.currentTimeMillis();
            boolean heartRate = "heart_rate".equals(measured);
            boolean temperature = "temperature".equals(measured);
            Map record;
            if ((heartRate || temperature || "spo2".equals(measured)) && !measuredDeviceId.isEmpty()
                    && timezone != null) {
                LinkedHashMap metadata = new LinkedHashMap<>();
                metadata.put("vendor", "x3");
                metadata.put("mapping_version", "x3-v1");
                if (temperature) {
                    metadata.put("protocol_opcode", 20);
                    metadata.put("sensor_selection", "maximum_of_three_ntc");
                } else {
                    metadata.put("sdk_data_type", 24);
                }
                metadata.put("measurement_mode", "manual");
                metadata.put("time_basis", "received_at");
                metadata.put("timestamp_basis", "received_at");
                metadata.put("observed_at", CycleReminders.formatTimestamp(observedAt));
                metadata.put("phone_timezone", timezone.getID());
                metadata.put("measurement_seconds", duration);
                metadata.put("sample_count", samples);
                metadata.put("parser", "x3_android_protocol_20260306");
                ArrayList records = new ArrayList<>();
                String unit = temperature ? "\u00b0C" : heartRate ? "bpm" : "%";
                // The last reading is range-checked as -20 to 60 °C, 1 to 300 bpm or 1 to 100
                // percent, and the first record that addManualRecord adds is passed on.
                CycleReminders.addManualRecord(records, measuredDeviceId, measured, unit,
                        CycleReminders.rangeChecked(reading, temperature ? -20.0 : 1.0,
                                temperature ? 60.0 : heartRate ? 300.0 : 100.0, false),
                        observedAt, metadata, imported);
                if (!records.isEmpty()) {
                    record = (Map) records.get(0);
                } else {
                    record = null;
                }
            } else {
                record = null;
            }
            if (record != null) {
                // The record is written on the executor with the generation captured above.
                executor.execute(new ManualMeasurementTask(this, measuredGeneration, measured, reading, observedAt,
                        samples, record));
            }
        }
        endMeasurement("completed", null);
    }

    /**
     * The decoded settings are read before oxygenSettings is cleared. A successful set answers
     * with the confirmed read-back, because state 3 ends in the same decoding step as a get.
     */
    public final void finishOxygenRequest(String code) {
        e6.l_2 result = oxygenResult;
        if (result == null) {
            return;
        }
        OxygenSettings oxygen = oxygenSettings;
        LinkedHashMap settings = oxygen != null ? (LinkedHashMap) oxygen.settings : null;
        oxygenClock.cancel();
        oxygenSettings = null;
        oxygenResult = null;
        if (code == null) {
            result.d(settings);
            return;
        }
        result.a(code, null, "Blood oxygen settings could not be confirmed");
    }

    /**
     * Drops info from an old generation, from a user who has since changed, or that is empty; an
     * insert failure goes to onStorageError instead of the caller.
     */
    public final synchronized void storeDeviceInfo(int callbackGeneration, Map info, long readAt) {
        String user = connectedUserId;
        if (user == null) {
            return;
        }
        String identifier = deviceId;
        if (identifier == null) {
            return;
        }
        if (callbackGeneration != generation || !user.equals(userId) || info.isEmpty()) {
            return;
        }
        try {
            String currentVendor = vendor;
            if (currentVendor == null) {
                currentVendor = "sr";
            }
            // The value returned by inbox.insert is what gets emitted to the host.
            emit(inbox.insert(user, "device_info", t6.r_2.Y(
                    new s6.c_2("type", "device_info"),
                    new s6.c_2("vendor", currentVendor),
                    new s6.c_2("deviceIdentifier", identifier),
                    new s6.c_2("observedAt", f7.d_2.S(readAt)),
                    new s6.c_2("info", info))));
        } catch (Exception error) {
            onStorageError();
        }
    }

    /**
     * Returns true only when the insert ran without throwing; a raw row is stored but nothing is
     * emitted.
     */
    public final synchronized boolean storeRaw(String kind, Serializable payload, int callbackGeneration) {
        String user = connectedUserId;
        if (user == null) {
            return false;
        }
        String identifier = deviceId;
        if (identifier == null) {
            return false;
        }
        if (callbackGeneration == generation && user.equals(userId)) {
            boolean stored = false;
            try {
                String currentVendor = vendor;
                if (currentVendor == null) {
                    currentVendor = "sr";
                }
                inbox.insert(user, "raw", t6.r_2.Y(
                        new s6.c_2("type", "raw"),
                        new s6.c_2("vendor", currentVendor),
                        new s6.c_2("deviceIdentifier", identifier),
                        new s6.c_2("kind", kind),
                        new s6.c_2("payload", payload)));
                stored = true;
            } catch (Exception error) {
                onStorageError();
            }
            return stored;
        }
        return false;
    }

    /**
     * Each element of the list from t6.g_2.j0 is cast to a List and inserted and emitted as one
     * records row.
     */
    public final synchronized void storeRecords(int callbackGeneration, List batches, boolean includeCounts) {
        String user = connectedUserId;
        if (user == null) {
            return;
        }
        String identifier = deviceId;
        if (identifier == null) {
            return;
        }
        String currentVendor = vendor;
        if (currentVendor == null) {
            currentVendor = "sr";
        }
        if (callbackGeneration != generation || !user.equals(userId) || batches.isEmpty()) {
            return;
        }
        try {
            ArrayList chunks = t6.g_2.j0(batches);
            int size = chunks.size();
            int index = 0;
            while (index < size) {
                List batch = (List) chunks.get(index);
                index++;
                emit(inbox.insert(user, "records", t6.r_2.Y(
                        new s6.c_2("type", "records"),
                        new s6.c_2("vendor", currentVendor),
                        new s6.c_2("deviceIdentifier", identifier),
                        new s6.c_2("records", batch))));
                // Counting is optional so that callers can store records without changing the sync
                // progress the host sees.
                if (includeCounts) {
                    receivedBatches++;
                    receivedRecords += batch.size();
                    // An X3 batch outside an active sync re-emits the current state with the new
                    // counts instead of claiming "receiving".
                    if (currentVendor.equals("x3")) {
                        DeviceProtocol sync = syncSession;
                        if (sync == null || !sync.active) {
                            setSyncState(syncState, syncReason);
                            continue;
                        }
                    }
                    setSyncState("receiving", null);
                }
            }
        } catch (Exception error) {
            onStorageError();
        }
    }

    /**
     * A timeout that is already armed is left alone, so repeated calls during one connection
     * attempt keep the first 30 second deadline.
     */
    public final void armConnectionTimeout() {
        ConnectionGuard guard = sessionClock;
        boolean armed;
        synchronized (guard) {
            armed = guard.armed;
        }
        if (armed) {
            return;
        }
        long tick = sessionClock.arm();
        int callbackGeneration = generation;
        String user = connectedUserId;
        mainHandler.postDelayed(new ConnectionTimeoutTask(callbackGeneration, this, user, tick, 0), 30000L);
    }

    /**
     * The start timeout (4 seconds) and the length timeout share one recordingClock tick, and
     * stopRecording cancels that clock.
     */
    public final void startRecording(int mode, int seconds) {
        recordingMode = mode;
        recordingStarted = false;
        long tick = recordingClock.arm();
        byte[] start = CycleReminders.buildCommand(53, mode, 1);
        writeQueue.add(start);
        drainWriteQueue();
        Runnable timeout = new TimeoutTask(this, tick, 1);
        Handler handler = mainHandler;
        handler.postDelayed(timeout, 4000L);
        handler.postDelayed(new TimeoutTask(this, tick, 2), seconds * 1000L);
    }

    /**
     * The measurement state is set before the SDK call; if the switch throws, the measurement is
     * ended as failed and the exception goes on to K's handler.
     */
    public final void startSrMeasurement(BluetoothHelper sdk, String measured) {
        Integer on = 1;
        long tick = beginMeasurement(measured);
        int callbackGeneration = generation;
        try {
            if (d7.h_2.a(measured, "heart_rate")) {
                sdk.getSendBlueData().sendHeartRateSwitch(on);
            } else if (d7.h_2.a(measured, "hrv")) {
                sdk.getSendBlueData().sendHRVSwitch(on);
            } else {
                sdk.getSendBlueData().sendBloodOxygenDetection(1);
            }
        } catch (Exception e) {
            endMeasurement("failed", "MEASUREMENT_START_FAILED");
            throw e;
        }
        Runnable timeout = new DeviceCheckTask(callbackGeneration, this, tick, 0);
        // SpO2 gets 60 seconds and the other SR metrics 40 before DeviceCheckTask runs.
        mainHandler.postDelayed(timeout, d7.h_2.a(measured, "spo2") ? 60000L : 40000L);
    }

    public final void startX3Measurement(String measured) {
        long tick = beginMeasurement(measured);
        int callbackGeneration = generation;
        // Temperature is a single query, opcode 20. The other metrics queue the metric's start
        // command followed by (9, 1, 0).
        if (d7.h_2.a(measured, "temperature")) {
            writeQueue.add(CycleReminders.buildCommand(20));
        } else {
            writeQueue.add(CycleReminders.measurementCommand(measured, true));
            writeQueue.add(CycleReminders.buildCommand(9, 1, 0));
        }
        drainWriteQueue();
        Runnable timeout = new DeviceCheckTask(callbackGeneration, this, tick, 1);
        mainHandler.postDelayed(timeout, d7.h_2.a(measured, "temperature") ? 15000L : 35000L);
    }

    /**
     * Needs a ready characteristic and a connection, and refuses with SYNC_BUSY while a sync is
     * active or any write is queued or in flight.
     */
    public final void startX3Sync(e6.l_2 result) {
        if (!characteristicReady || gatt == null) {
            result.a("NOT_CONNECTED", null, "\u6307\u73af\u8fde\u63a5\u5c1a\u672a\u5c31\u7eea\u3002");
            return;
        }
        DeviceProtocol sync = syncSession;
        if ((sync == null || !sync.active) && writeQueue.isEmpty() && !writeInFlight) {
            DeviceProtocol protocol = new DeviceProtocol();
            syncSession = protocol;
            // Resetting the token makes armSyncWatchdog post a fresh 120 second session watchdog
            // for this sync.
            syncWatchdogToken = 0;
            synchronized (this) {
                receivedBatches = 0;
                receivedRecords = 0;
                setSyncState("requested", null);
            }
            TimeZone timezone = TimeZone.getDefault();
            long acceptedAt = System.currentTimeMillis();
            // Every protocol field is reset by hand so the new sync starts with no leftover
            // counts, buffer or failure.
            protocol.progress = 0;
            protocol.retryCount = 0;
            protocol.recordCount = 0;
            protocol.pageCount = 0;
            protocol.phoneTimeZone = timezone;
            protocol.deviceTimeZone = null;
            protocol.failureCode = null;
            protocol.completed = false;
            protocol.active = true;
            protocol.buffer.clear();
            sendSyncCommand(protocol.begin(acceptedAt, false));
            result.d(null);
            return;
        }
        result.a("SYNC_BUSY", null, "\u6307\u73af\u6b63\u5728\u540c\u6b65\uff0c\u8bf7\u7b49\u5f85\u5f53\u524d\u8bfb\u53d6\u5b8c\u6210\u3002");
    }

    /**
     * The callback is cleared before the scan is stopped, so any result still delivered fails the
     * check in handleDfuScanResult; all errors while stopping are ignored.
     */
    public final void stopDfuScan(DfuSession session) {
        ScanListener listener = session.scanCallback;
        if (listener != null) {
            session.scanCallback = null;
            try {
                BluetoothAdapter adapter = bluetoothAdapter();
                if (adapter != null) {
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(listener);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A temperature query has nothing to stop. X3 queues the metric's stop command when the link
     * still exists, and SR errors are ignored because this runs during teardown.
     */
    public final void stopMeasurementOnRing() {
        Integer off = 0;
        String measured = metric;
        if (measured == null || measured.equals("temperature")) {
            return;
        }
        if (d7.h_2.a(vendor, "x3")) {
            if (gatt == null || writeCharacteristic == null) {
                return;
            }
            writeQueue.add(CycleReminders.measurementCommand(measured, false));
            drainWriteQueue();
            return;
        }
        try {
            BluetoothHelper sdk = helper;
            if (sdk == null) {
                return;
            }
            if (measured.equals("heart_rate")) {
                sdk.getSendBlueData().sendHeartRateSwitch(off);
            } else if (measured.equals("hrv")) {
                sdk.getSendBlueData().sendHRVSwitch(off);
            } else {
                sdk.getSendBlueData().sendBloodOxygenDetection(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both the SDK scan and a direct platform scan are stopped, since either may be running. A
     * scan_state event is emitted only when a scan was actually on.
     */
    public final void stopScanning(String reason) {
        boolean wasScanning = scanning;
        scanning = false;
        scanClock.cancel();
        try {
            BluetoothHelper sdk = helper;
            if (sdk != null) {
                sdk.stopScan();
            }
        } catch (SecurityException ignored) {
        }
        ScanResultCallback callback = scanCallback;
        if (callback != null) {
            scanCallback = null;
            try {
                BluetoothAdapter adapter = bluetoothAdapter();
                BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (scanner != null) {
                    scanner.stopScan(callback);
                }
            } catch (Exception ignored) {
            }
        }
        if (wasScanning) {
            emit(t6.r_2.Y(new s6.c_2("type", "scan_state"), new s6.c_2("vendor", scanVendor),
                    new s6.c_2("state", "stopped"), new s6.c_2("reason", reason)));
        }
    }

    /**
     * Bumping generation makes every callback and store call captured earlier fail its generation
     * check, so nothing more is written for the old session. The SDK task kind 6 is posted with
     * the new generation.
     */
    public final void onStorageError() {
        generation++;
        int callbackGeneration = generation;
        emit(t6.r_2.Y(new s6.c_2("type", "error"), new s6.c_2("code", "STORAGE_ERROR"),
                new s6.c_2("message", "Unable to persist ring data")));
        mainHandler.post(new ce.com.cenewbluesdk.proxy.b_2(callbackGeneration, 6, this));
    }

    /**
     * Each attempt resets percent. Bonds are not kept, forced DFU and notifications are off, and
     * buttonless secure DFU is allowed.
     */
    public final void startFirmwareTransfer(DfuSession session, String address) {
        session.attempts++;
        session.percent = 0;
        emitFirmwareState(session, "uploading", null);
        try {
            DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
            DfuServiceInitiator transfer = new DfuServiceInitiator(address)
                    .setKeepBond(false).setForceDfu(false).setForeground(false)
                    .setDisableNotification(true)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setZip(session.zipPath);
            session.controller = transfer.start(context, FirmwareService.class);
            // Each attempt raises transferToken, so each 60 second WatchdogTask carries the number
            // of the attempt that posted it.
            int attempt = ++session.transferToken;
            mainHandler.postDelayed(new WatchdogTask(this, session, attempt), 60000L);
        } catch (Exception error) {
            Log.e("RingBridge", "Firmware transfer not started: ".concat(error.getClass().getName()));
            failFirmware(session, "failed", "DFU_FAILED");
        }
    }

    /**
     * Results for other request codes return false, so they are left to other handlers.
     */
    @Override
    public final boolean b(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionRequestCode) {
            return false;
        }
        e6.l_2 result = permissionResult;
        if (result == null) {
            return true;
        }
        SessionCallable callback = permissionCallback;
        permissionResult = null;
        permissionCallback = null;
        // An empty result, as when the dialog is interrupted, counts as a denial.
        if (grantResults.length == 0) {
            result.a("PERMISSION_DENIED", null, "Bluetooth permission is required");
            return true;
        }
        // The permissions are checked again with checkSelfPermission instead of reading
        // grantResults, so a partial grant still fails.
        for (Object permission : requiredPermissions()) {
            if (context.checkSelfPermission((String) permission) != 0) {
                result.a("PERMISSION_DENIED", null, "Bluetooth permission is required");
                return true;
            }
        }
        if (callback != null) {
            callback.b();
        }
        return true;
    }

    /**
     * Only one dialog may be open; a second request gets BUSY. When every permission is held, the
     * task runs first and the call is answered null afterwards.
     */
    public final void withPermissions(e6.l_2 result, c7.a_2 task) {
        if (permissionResult != null) {
            result.a("BUSY", null, "Permission request pending");
            return;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (Object permission : requiredPermissions()) {
            if (context.checkSelfPermission((String) permission) != 0) {
                missing.add((String) permission);
            }
        }
        if (missing.isEmpty()) {
            task.b();
            result.d(null);
            return;
        }
        Activity host = activity;
        if (host == null) {
            result.a("NO_ACTIVITY", null, "Open the app to connect a ring");
            return;
        }
        int callbackGeneration = generation;
        String currentUser = userId;
        // The code runs 7319, 7320 and so on, and after 65535 it goes back to 7319, so it stays
        // within the 16 bits Android allows for request codes.
        if (permissionRequestCode == 65535) {
            permissionRequestCode = 7319;
        } else {
            permissionRequestCode++;
        }
        permissionResult = result;
        permissionCallback = new SessionCallable(callbackGeneration, this, currentUser, result, task);
        try {
            host.requestPermissions(missing.toArray(new String[0]), permissionRequestCode);
        } catch (Exception error) {
            permissionResult = null;
            permissionCallback = null;
            throw error;
        }
    }

    /**
     * Sends only the head of the queue, and only with a gatt, a characteristic and no write
     * outstanding. A successful start leaves writeInFlight set, so the next command waits until
     * something clears it and calls this again.
     */
    public final void drainWriteQueue() {
        BluetoothGatt currentGatt = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (currentGatt == null || characteristic == null || writeInFlight || writeQueue.isEmpty()) {
            return;
        }
        byte[] payload = writeQueue.removeFirst();
        // Bit 8 is PROPERTY_WRITE; a characteristic that has it is written with WRITE_TYPE_DEFAULT
        // (2), otherwise with WRITE_TYPE_NO_RESPONSE (1).
        int writeProperty = characteristic.getProperties() & 8;
        int writeType = writeProperty != 0 ? 2 : 1;
        writeInFlight = true;
        boolean started;
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the write returns a status code, where 0 means success; older APIs set
            // the value on the characteristic and return a boolean.
            started = currentGatt.writeCharacteristic(characteristic, payload, writeType) == 0;
        } else {
            characteristic.setWriteType(writeType);
            characteristic.setValue(payload);
            started = currentGatt.writeCharacteristic(characteristic);
        }
        if (started) {
            return;
        }
        // A write that fails to start drops the whole queue, since the commands after it depend on
        // it.
        writeInFlight = false;
        writeQueue.clear();
        onWriteFailed();
    }

    /**
     * A callback belongs to the live X3 session only when generation, gatt object and vendor all
     * still match.
     */
    public final boolean isCurrentX3Gatt(BluetoothGatt expectedGatt, int callbackGeneration) {
        return callbackGeneration == generation && expectedGatt == gatt && d7.h_2.a(vendor, "x3");
    }

    /**
     * Every call re-arms syncClock, so only the newest pair of 2 and 12 second SyncTasks still
     * matches. The 120 second SyncSessionTask is posted once per token from sync.watchdogToken().
     */
    public final void armSyncWatchdog() {
        DeviceProtocol sync = syncSession;
        if (sync == null) {
            return;
        }
        long tick = syncClock.arm();
        int token = sync.watchdogToken();
        int callbackGeneration = generation;
        if (syncWatchdogToken != token) {
            syncWatchdogToken = token;
            mainHandler.postDelayed(new SyncSessionTask(callbackGeneration, this, sync, token), 120000L);
        }
        mainHandler.postDelayed(new SyncTask(callbackGeneration, this, sync, tick, 0), 2000L);
        mainHandler.postDelayed(new SyncTask(callbackGeneration, this, sync, tick, 1), 12000L);
    }

    /**
     * The failure goes to the operation that owns the write, checked in order: an oxygen exchange
     * (which also disconnects), firmware entry, an active sync, and otherwise a general error
     * event.
     */
    public final void onWriteFailed() {
        if (oxygenSettings != null) {
            finishOxygenRequest("WRITE_FAILED");
            disconnect();
            return;
        }
        DfuSession session = firmwareSession;
        if (session != null && session.state.equals("entering")) {
            failFirmware(session, "failed", "DFU_ENTER_FAILED");
            return;
        }
        DeviceProtocol sync = syncSession;
        if (sync != null && sync.active) {
            failSync("WRITE_FAILED");
            return;
        }
        emitError("WRITE_FAILED", "\u6307\u4ee4\u5199\u5165\u5931\u8d25\u3002");
    }

    /**
     * Sets the metric and device before arming and emitting, because emitMeasurement sends nothing
     * without them.
     */
    public final long beginMeasurement(String measured) {
        metric = measured;
        measurementDeviceId = deviceId;
        lastReading = null;
        readingTime = 0L;
        sampleCount = 0;
        long tick = measureTick = measureClock.arm();
        measureStartedAt = System.currentTimeMillis();
        emitMeasurement("started", null, null);
        return tick;
    }

    /**
     * The session id must not be null, must pass i7.k_2.a0, must be at most 120 characters, and
     * must name the connected ring and vendor.
     */
    public final void startPractice(a4.a_2 call, e6.l_2 result) {
        String sessionId = (String) call.U("sessionId");
        if (sessionId == null || i7.k_2.a0(sessionId) || sessionId.length() > 120
                || !d7.h_2.a(call.U("id"), deviceId)
                || !d7.h_2.a(call.U("vendor"), vendor)) {
            result.a("INVALID_DEVICE", null, "Practice and ring do not match");
            return;
        }
        // A start with the id of the running practice returns its metrics again; any other id is
        // refused.
        String activeSessionId = practiceSessionId;
        if (activeSessionId != null) {
            if (activeSessionId.equals(sessionId)) {
                result.d(t6.r_2.Y(new s6.c_2("metrics", practiceMetrics), new s6.c_2("sampling", "interleaved")));
            } else {
                result.a("MEASUREMENT_BUSY", null, "Another practice is recording");
            }
            return;
        }
        if (!connected || !d7.h_2.a(userId, connectedUserId)) {
            result.a("NOT_CONNECTED", null, "Connect the ring");
            return;
        }
        DeviceProtocol sync = syncSession;
        if (metric != null || recordingMode != 0 || (sync != null && sync.active) || writeInFlight
                || !writeQueue.isEmpty()) {
            result.a("MEASUREMENT_BUSY", null, "Waiting for the current ring operation");
            return;
        }
        Number rawDuration = (Number) call.U("remainingMs");
        long duration = rawDuration != null ? rawDuration.longValue() : 0L;
        Number rawOffset = (Number) call.U("offsetMs");
        long offset = rawOffset != null ? rawOffset.longValue() : -1L;
        // Duration must be 1 to 3,600,000 ms, offset at least 0, and their sum at most 3,601,000.
        // For example, offset 1,000 with duration 3,600,000 passes, while offset 2,000 with the
        // same duration is refused.
        if (duration <= 0L || duration > 3600000L || offset < 0L || offset + duration > 3601000L) {
            result.a("INVALID_ARGUMENT", null, "Invalid practice duration");
            return;
        }
        List supported;
        // SR keeps heart_rate and hrv unless its support map marks them FALSE; X3 always samples
        // heart_rate and temperature.
        if (d7.h_2.a(vendor, "sr")) {
            Iterable names = t6.h_2.h0(new String[]{"heart_rate", "hrv"});
            ArrayList filtered = new ArrayList<>();
            supported = filtered;
            for (Object name : names) {
                if (!d7.h_2.a(((Map) metricSupport).get((String) name), Boolean.FALSE)) {
                    filtered.add(name);
                }
            }
        } else {
            supported = t6.h_2.h0(new String[]{"heart_rate", "temperature"});
        }
        if (supported.isEmpty()) {
            result.a("MEASUREMENT_UNSUPPORTED", null, "No supported practice metrics");
            return;
        }
        practiceSessionId = sessionId;
        practiceMetrics = supported;
        metricIndex = 0;
        practiceOffsetMs = offset;
        practiceStartedAt = SystemClock.elapsedRealtime();
        practiceDeadline = practiceStartedAt + duration;
        long tick = practiceTick = practiceClock.arm();
        // TimeoutTask kind 0 fires at the end of the duration with the practice tick.
        mainHandler.postDelayed(new TimeoutTask(this, tick, 0), duration);
        storePracticeEvent(t6.r_2.Y(new s6.c_2("type", "practice_state"), new s6.c_2("sessionId", sessionId),
                new s6.c_2("state", "collecting"), new s6.c_2("metrics", supported)));
        // The first sample starts at once, and each later one is scheduled by endMeasurement.
        nextPracticeSample();
        result.d(t6.r_2.Y(new s6.c_2("metrics", supported), new s6.c_2("sampling", "interleaved")));
    }

    /**
     * Returns null when the service is not a BluetoothManager or has no adapter.
     */
    public final BluetoothAdapter bluetoothAdapter() {
        Object system = context.getSystemService("bluetooth");
        BluetoothManager manager = system instanceof BluetoothManager ? (BluetoothManager) system : null;
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Both fields are cleared before the pending call is answered, so the answer never reaches a
     * stale callback.
     */
    public final void cancelPermissionRequest() {
        e6.l_2 pending = permissionResult;
        permissionResult = null;
        permissionCallback = null;
        if (pending != null) {
            pending.a("CANCELLED", null, "Ring operation cancelled");
        }
    }

    /**
     * The active operations are ended while deviceId, vendor and connectedUserId are still set, so
     * their final events and practice rows still carry the ring. The recording is stopped without
     * a stop command because the link is going away.
     */
    public final synchronized void disconnect() {
        endPractice("disconnected");
        finishOxygenRequest("NOT_CONNECTED");
        if (metric != null) {
            endMeasurement("failed", "MEASUREMENT_CANCELLED");
        }
        if (recordingMode != 0) {
            stopRecording("failed", "CONNECTION_LOST", false);
        }
        metricSupport = t6.p_2.a;
        // From here on, every callback, timer and listener captured with the old generation fails
        // its check.
        generation++;
        cancelPermissionRequest();
        stopScanning("cancelled");
        sessionClock.cancel();
        // Emitted before deviceId is cleared, since setSyncState sends nothing without a device.
        setSyncState("stopped", "disconnected");
        String previousDeviceId = deviceId;
        String previousVendor = vendor;
        if (previousVendor == null) {
            previousVendor = "sr";
        }
        connected = false;
        scanning = false;
        connectedUserId = null;
        deviceId = null;
        deviceAddress = null;
        vendor = null;
        syncClock.cancel();
        // The old protocol object is deactivated as well as dropped, so any task still holding it
        // sees an inactive sync.
        DeviceProtocol sync = syncSession;
        if (sync != null) {
            sync.active = false;
            sync.completed = false;
            sync.failureCode = null;
        }
        syncSession = null;
        writeQueue.clear();
        writeInFlight = false;
        characteristicReady = false;
        writeCharacteristic = null;
        executor.execute(new runners.TargetTask(26, this));
        BluetoothGatt bluetoothGatt = gatt;
        // gatt is nulled before it is closed, so callbacks during closing fail isCurrentX3Gatt.
        if (bluetoothGatt != null) {
            gatt = null;
            try {
                bluetoothGatt.disconnect();
            } catch (SecurityException ignored) {
            }
            try {
                bluetoothGatt.close();
            } catch (SecurityException ignored) {
            }
        }
        // The SDK helper is torn down and nulled, so the next requireHelper builds a new one whose
        // listeners carry the new generation.
        BluetoothHelper sdk = helper;
        helper = null;
        if (sdk != null) {
            sdk.getPersistent().setBlueAddress("");
            try {
                sdk.stopScan();
            } catch (SecurityException ignored) {
            }
            try {
                sdk.disConnect();
            } catch (SecurityException ignored) {
            }
            sdk.onDestroy();
        }
        // A disconnection event is sent only when a ring was set.
        if (previousDeviceId != null) {
            emit(t6.r_2.Y(
                    new s6.c_2("type", "connection"),
                    new s6.c_2("state", "disconnected"),
                    new s6.c_2("id", previousDeviceId),
                    new s6.c_2("vendor", previousVendor)));
        }
    }

    /**
     * The session is cleared first so callbacks that check firmwareSession stop at once. abort is
     * true only when the user changes or the user is purged; detach and failures let a running
     * transfer go on.
     */
    public final void stopFirmwareUpdate(boolean abort) {
        DfuSession session = firmwareSession;
        if (session == null) {
            return;
        }
        firmwareSession = null;
        stopDfuScan(session);
        if (abort) {
            DfuServiceController operation = session.controller;
            if (operation != null) {
                operation.abort();
            }
        }
        session.controller = null;
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
    }

    /**
     * The generation and user are captured when the event is made, and the event is delivered at
     * once on the main looper or posted there otherwise.
     */
    public final void emit(Map event) {
        int callbackGeneration = generation;
        String eventUser = userId;
        ConnectionStateTask delivery = new ConnectionStateTask(callbackGeneration, this, eventUser, event, 0);
        if (d7.h_2.a(Looper.myLooper(), Looper.getMainLooper())) {
            delivery.run();
            return;
        }
        mainHandler.post(delivery);
    }

    public final void emitError(String code, String message) {
        emit(t6.r_2.Y(new s6.c_2("type", "error"), new s6.c_2("code", code), new s6.c_2("message", message)));
    }

    /**
     * The state is stored on the session because handleX3Packet and onWriteFailed act on
     * "entering".
     */
    public final void emitFirmwareState(DfuSession session, String state, String code) {
        session.state = state;
        Map event = t6.r_2.Z(new s6.c_2("type", "firmware"), new s6.c_2("vendor", "x3"),
                new s6.c_2("deviceIdentifier", session.deviceIdentifier), new s6.c_2("state", state));
        if (state.equals("uploading")) {
            event.put("percent", session.percent);
        }
        if (code != null) {
            event.put("code", code);
        }
        emit(event);
    }

    /**
     * No event is sent unless a metric and its device are set, so endMeasurement must call this
     * before clearing them.
     */
    public final void emitMeasurement(String state, Number value, String code) {
        String measured = metric;
        if (measured == null) {
            return;
        }
        String measuredDeviceId = measurementDeviceId;
        if (measuredDeviceId == null) {
            return;
        }
        String currentVendor = vendor;
        if (currentVendor == null) {
            currentVendor = "sr";
        }
        Map event = t6.r_2.Z(new s6.c_2("type", "measurement"), new s6.c_2("vendor", currentVendor),
                new s6.c_2("deviceIdentifier", measuredDeviceId), new s6.c_2("metric", measured),
                new s6.c_2("state", state));
        if (value != null) {
            event.put("value", value);
        }
        if (code != null) {
            event.put("code", code);
        }
        emit(event);
    }

    /**
     * SR devices come first in the list, followed by X3 devices.
     */
    public final void emitDevices() {
        List srDevices = t6.g_2.p0(scannedDevices.values());
        ArrayList devices = t6.g_2.n0(srDevices, t6.g_2.p0(discoveredDevices.values()));
        emit(t6.r_2.Y(new s6.c_2("type", "devices"), new s6.c_2("devices", devices)));
    }

    /**
     * The state is always recorded, but an event is sent only while a device is set.
     */
    public final synchronized void setSyncState(String state, String reason) {
        this.syncState = state;
        this.syncReason = reason;
        String device = deviceId;
        if (device == null) {
            return;
        }
        String currentVendor = vendor;
        if (currentVendor == null) {
            currentVendor = "sr";
        }
        Map event = t6.r_2.Z(
                new s6.c_2("type", "sync_state"),
                new s6.c_2("vendor", currentVendor),
                new s6.c_2("deviceIdentifier", device),
                new s6.c_2("state", state),
                new s6.c_2("receivedBatches", receivedBatches),
                new s6.c_2("receivedRecords", receivedRecords));
        if (reason != null) {
            event.put("reason", reason);
        }
        emit(event);
    }

    /**
     * Throws SecurityException when a permission is missing and BluetoothOffException when there
     * is no adapter or it is off; K maps both through replyWithError.
     */
    public final BluetoothAdapter requireAdapter() {
        for (Object permission : requiredPermissions()) {
            if (context.checkSelfPermission((String) permission) != 0) {
                throw new SecurityException("Bluetooth permission required");
            }
        }
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            throw new BluetoothOffException();
        }
        if (!adapter.isEnabled()) {
            throw new BluetoothOffException();
        }
        return adapter;
    }

    /**
     * The SDK helper is built once per connection. Every listener captures the generation of that
     * moment, so after disconnect its callbacks fail the generation checks in the store methods.
     */
    public final BluetoothHelper requireHelper() {
        for (Object permission : requiredPermissions()) {
            if (context.checkSelfPermission((String) permission) != 0) {
                throw new SecurityException("Bluetooth permission required");
            }
        }
        BluetoothHelper sdk = helper;
        if (sdk == null) {
            // Puts fastjson into safe mode before the SDK is initialised.
            ParserConfig.getGlobalInstance().setSafeMode(true);
            int callbackGeneration = generation;
            sdk = BluetoothHelper.getInstance();
            sdk.init();
            sdk.initProxy(context);
            SrCallbackIdentity.install();
            sdk.getPersistent().setBlueAddress("");
            IK6AnalysiDevRcvDataManager receiver = sdk.getRcvDataManager();
            receiver.addBleDataResultListener("RCVD_BLUE_CONNECT_STATE_CHANGE", new BleResultCallback(this, callbackGeneration, sdk, 0));
            receiver.addBleDataResultListener("RCVD_dealPairFinish_k6", new BleResultCallback(this, callbackGeneration, sdk, 1));
            receiver.addBleDataResultListener("RCVD_devInfo_k6", new DataResultHandler(this, callbackGeneration, 1));
            receiver.addBleDataResultListener("RCVD_DATA_TYPE_FUNCTION_CONTROL", new DataResultHandler(this, callbackGeneration, 2));
            receiver.addBleDataResultListener("RCVD_battery_k6", new DataResultHandler(this, callbackGeneration, 3));
            for (Object name : t6.h_2.h0(new String[]{"RCVD_Daily_Heart_k6", "RCVD_Sport_Heart_k6", "RCVD_SPORT_HEART_FOR_SHOW"})) {
                receiver.addBleDataResultListener((String) name, new HeartDataListener(this, (String) name, callbackGeneration));
            }
            receiver.addBleDataResultListener("RCVD_DATA_TYPE_REAL_O2", new DataResultHandler(this, callbackGeneration, 4));
            receiver.addBleDataResultListener("RCVD_SPORT_HRV_FOR_SHOW", new DataResultHandler(this, callbackGeneration, 5));
            receiver.addBleDataResultListener("RCVD_SPORT_TEMP_FOR_SHOW", new DataResultHandler(this, callbackGeneration, 6));
            receiver.addBleDataResultListener("RCVD_SPORT_DATA_k6", new DataResultHandler(this, callbackGeneration, 7));
            receiver.addBleDataResultListener("RCVD_SLEEP_DATA_k6", new DataResultHandler(this, callbackGeneration, 0));
            helper = sdk;
        }
        // Checked on every call, including for an existing helper, so an SR command with Bluetooth
        // off fails as BLUETOOTH_OFF.
        if (!sdk.isEnabled()) {
            throw new BluetoothOffException();
        }
        return sdk;
    }

    /**
     * Failures from an older session are ignored. The state is emitted after teardown, and
     * teardown never aborts the transfer.
     */
    public final void failFirmware(DfuSession session, String state, String code) {
        if (firmwareSession != session) {
            return;
        }
        stopFirmwareUpdate(false);
        emitFirmwareState(session, state, code);
    }

    /**
     * Clears the measurement after the final event. During a practice a non-null code is stored as
     * a "sampling" event, and TimeoutTask kind 3 follows one second later with the practice tick.
     */
    public final void endMeasurement(String state, String code) {
        measureClock.cancel();
        emitMeasurement(state, state.equals("completed") ? lastReading : null, code);
        metric = null;
        measurementDeviceId = null;
        lastReading = null;
        readingTime = 0L;
        sampleCount = 0;
        measureStartedAt = 0L;
        String sessionId = practiceSessionId;
        if (sessionId != null) {
            if (code != null) {
                storePracticeEvent(t6.r_2.Y(new s6.c_2("type", "practice_state"), new s6.c_2("sessionId", sessionId),
                        new s6.c_2("state", "sampling"), new s6.c_2("code", code)));
            }
            long tick = practiceTick;
            mainHandler.postDelayed(new TimeoutTask(this, tick, 3), 1000L);
        }
    }

    /**
     * practiceSessionId is cleared before endMeasurement, so ending the running measurement does
     * not schedule another practice sample.
     */
    public final void endPractice(String state) {
        String sessionId = practiceSessionId;
        if (sessionId == null) {
            return;
        }
        practiceClock.cancel();
        practiceSessionId = null;
        practiceMetrics = t6.o_2.a;
        if (metric != null) {
            stopMeasurementOnRing();
            endMeasurement("cancelled", null);
        }
        storePracticeEvent(t6.r_2.Y(new s6.c_2("type", "practice_state"), new s6.c_2("sessionId", sessionId),
                new s6.c_2("state", state)));
    }

    /**
     * The clock is cancelled and the mode cleared before anything is sent, so the recording
     * timeouts and late 53 packets find it already stopped.
     */
    public final void stopRecording(String state, String code, boolean sendStop) {
        int mode = recordingMode;
        if (mode == 0) {
            return;
        }
        recordingClock.cancel();
        recordingMode = 0;
        recordingStarted = false;
        if (sendStop && gatt != null && writeCharacteristic != null) {
            writeQueue.add(CycleReminders.buildCommand(53, mode, 0));
            drainWriteQueue();
        }
        sendRecordingEvent(this, state, mode, code, null, 8);
    }

    /**
     * Ends the practice at its deadline or when the link is gone. When the ring is idle it starts
     * the next metric, and when it is busy it checks again one second later with TimeoutTask kind
     * 5.
     */
    public final void nextPracticeSample() {
        if (practiceSessionId == null) {
            return;
        }
        if (SystemClock.elapsedRealtime() >= practiceDeadline) {
            endPractice("completed");
            return;
        }
        if (connected && d7.h_2.a(userId, connectedUserId)) {
            long tick = practiceTick;
            if (metric == null) {
                DeviceProtocol sync = syncSession;
                if ((sync == null || !sync.active) && writeQueue.isEmpty() && !writeInFlight) {
                    List metrics = practiceMetrics;
                    // Metrics are sampled in turn.
                    String measured = (String) metrics.get(metricIndex++ % metrics.size());
                    if (d7.h_2.a(vendor, "sr")) {
                        startSrMeasurement(requireHelper(), measured);
                        return;
                    }
                    startX3Measurement(measured);
                    return;
                }
            }
            mainHandler.postDelayed(new TimeoutTask(this, tick, 5), 1000L);
            return;
        }
        endPractice("disconnected");
    }

    /**
     * Commands are dropped when no sync is active, and the watchdog is armed before the write
     * starts.
     */
    public final void sendSyncCommand(byte[] command) {
        DeviceProtocol sync = syncSession;
        if (sync != null && sync.active) {
            writeQueue.add(command);
            armSyncWatchdog();
            drainWriteQueue();
        }
    }

    /**
     * The protocol records the failure and pending commands are dropped. If a write was
     * outstanding, the link is dropped too, since its reply can no longer be matched.
     */
    public final void failSync(String reason) {
        boolean wasWriting = writeInFlight;
        DeviceProtocol sync = syncSession;
        if (sync != null) {
            sync.fail(reason);
        }
        syncClock.cancel();
        writeQueue.clear();
        setSyncState("failed", reason);
        if (wasWriting) {
            disconnect();
        }
        emitError(reason, "\u540c\u6b65\u672a\u5b8c\u6210\uff0c\u5df2\u63a5\u6536\u7684\u6570\u636e\u5df2\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5\u3002");
    }

    /**
     * Readings from an old generation or with no measurement running are dropped. Non-temperature
     * values of zero or less are ignored, but temperatures may be zero or negative.
     */
    public final void onReading(int callbackGeneration, Number value, long timestamp) {
        if (callbackGeneration != generation || metric == null) {
            return;
        }
        if (!d7.h_2.a(metric, "temperature") && value.doubleValue() <= 0.0) {
            return;
        }
        lastReading = value;
        readingTime = timestamp;
        sampleCount++;
        String sessionId = practiceSessionId;
        if (sessionId != null) {
            String measured = metric;
            if (measured != null) {
                // elapsedMs is the offset plus the time since start: offset 5,000 ms and 12,000 ms
                // after practiceStartedAt give 17,000.
                long now = SystemClock.elapsedRealtime();
                if (now >= practiceDeadline) {
                    endPractice("completed");
                } else {
                    String sourceName = d7.h_2.a(vendor, "sr")
                            ? "sr_manual" : measured.equals("temperature") ? "x3_current_max_ntc" : "x3_manual_live";
                    storePracticeEvent(t6.r_2.Y(
                            new s6.c_2("type", "practice_sample"),
                            new s6.c_2("sessionId", sessionId),
                            new s6.c_2("sampleId", sessionId + "_" + measured + "_" + timestamp),
                            new s6.c_2("metric", measured),
                            new s6.c_2("source", sourceName),
                            new s6.c_2("recordedAt", CycleReminders.formatTimestamp(timestamp)),
                            new s6.c_2("elapsedMs", practiceOffsetMs + now - practiceStartedAt),
                            new s6.c_2("value", value)));
                }
            }
        }
        emitMeasurement("reading", value, null);
    }

    /**
     * Practice events are dropped when no user, device or vendor is set; otherwise an
     * InboxPostTask is queued on the executor with the current generation.
     */
    public final void storePracticeEvent(Map record) {
        String user = connectedUserId;
        if (user == null) {
            return;
        }
        String identifier = deviceId;
        if (identifier == null) {
            return;
        }
        String currentVendor = vendor;
        if (currentVendor == null) {
            return;
        }
        int callbackGeneration = generation;
        this.executor.execute(new InboxPostTask(callbackGeneration, this, user, currentVendor, identifier, record));
    }
}
