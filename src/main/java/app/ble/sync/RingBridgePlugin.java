/*
 * Bridges host-app method calls and an event stream to two kinds of Bluetooth LE ring: "sr" rings,
 * driven through the BluetoothHelper SDK, and "x3" rings, driven by raw GATT writes drained one at
 * a time from outgoingQueue. onMethodCall runs under the plugin monitor and checks sign-in,
 * connection and busy state before it starts scans, connections, syncs, manual measurements,
 * practice sessions, recordings, oxygen-setting exchanges, sport-mode commands or firmware
 * updates. Incoming X3 notifications reach onX3Packet, which routes each one to recording, sport,
 * oxygen, live-reading or ClockSyncSession handling, and queues storage work on a single-thread
 * executor. Records, device info and raw payloads go into InboxDatabase, and every outgoing event
 * passes through sendEvent. sessionGeneration is raised on disconnect and on storage errors, and
 * each TimeoutClock hands out tickets, so stale callbacks and delayed tasks can tell they no
 * longer apply.
 */
package app.ble.sync;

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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import ce.com.cenewbluesdk.entity.k6.K6_SendUserInfo;
import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.ProxyEventTask;
import ce.com.cenewbluesdk.proxy.SrCallbackIdentity;
import ce.com.cenewbluesdk.proxy.interfaces.IK6AnalysiDevRcvDataManager;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;
import ce.com.cenewbluesdk.scan.K6ManufacturerInfo;

import com.alibaba.fastjson.parser.ParserConfig;
import com.drasanix.health.ring_bridge.FirmwareService;

import app.device.InboxDatabase;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import deferred.ScanFollowUpTask;
import embedding.ActivityBinding;
import engine.FlutterPlugin;
import engine.FlutterPluginBinding;
import eventstream.EventChannel;
import host.ActivityAware;
import host.ActivityPluginBinding;
import listeners.HeartDataListener;
import messaging.BinaryMessenger;
import messaging.EventSink;
import messaging.MethodCallHandler;
import messaging.RequestPermissionsResultListener;
import messaging.StreamHandler;
import methodcall.MethodCall;
import methodcall.MethodChannel;
import oxygen.OxygenCommand;
import profile.WearerParser;
import protocol.RingParser;
import reply.ResultCallback;
import runners.HandlerTask;
import runners.TargetTask;
import app.evletro.EvleTroTask;
import timezone.ZoneTimeline;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lint's missing-permission check is suppressed for the whole class because the Bluetooth entry
 * points check requiredPermissions themselves, in requestPermissionsThen, requireBluetoothAdapter
 * and getOrCreateHelper, and throw SecurityException when a permission is missing; reportError
 * turns that exception into PERMISSION_DENIED.
 */
@SuppressLint("MissingPermission")
public final class RingBridgePlugin implements
    FlutterPlugin,
    MethodCallHandler,
    StreamHandler,
    ActivityAware,
    RequestPermissionsResultListener {

  // Commands refused while a firmware update owns the ring.
  public static final Set FIRMWARE_BUSY_METHODS = SetsKt.setOf(new String[]{
      "startScan", "connect", "disconnect", "sync", "measure", "measureOxygen",
      "updateFirmware", "startRecording", "getOxygenMonitoring",
      "setOxygenMonitoring", "startPractice"
  });

  /**
   * Round-robin index into practiceMetrics. practiceTick reads it modulo the list size and then
   * increments it, so the metrics alternate across practice samples.
   */
  public int metricCursor;
  /**
   * Ticket from practiceClock for the running practice. Delayed practice tasks carry it, and
   * practiceClock.reset in endPractice makes the older tickets stale.
   */
  public long practiceToken;
  /**
   * Milliseconds of the practice already counted by the caller. It is added to every sample's
   * elapsedMs so that a resumed session keeps a continuous timeline.
   */
  public long practiceOffsetMs;
  /**
   * Both bounds use SystemClock.elapsedRealtime, so changing the wall clock cannot shorten or
   * stretch a practice; the end is the start plus remainingMs.
   */
  public long practiceStartElapsed;
  public long practiceEndElapsed;
  /**
   * Ticket of the current manual measurement, returned by measurementClock.start. Live-reading
   * paths compare against it with measurementClock.isCurrent.
   */
  public volatile long measurementToken;
  /**
   * Cleared by stopScan. onDeviceFound drops every result while it is false.
   */
  public volatile boolean scanning;
  /**
   * Reset to zero when a sync starts, incremented per stored batch in emitRecords, and reported in
   * every sync_state event.
   */
  public int receivedBatches;
  public int receivedRecords;
  /**
   * "sr" or "x3" for the connected ring and null after disconnect. Events that carry a vendor
   * substitute "sr" when it is null.
   */
  public volatile String vendor;
  /**
   * Raw scanner callback, if any; stopScan clears it and stops that scan separately from the SDK
   * helper's scan.
   */
  public BleScanCallback bleScanCallback;
  /**
   * X3 link objects. writeNextPacket sends only when gatt and writeCharacteristic are both set and
   * writeInFlight is false, so at most one write is outstanding at a time.
   */
  public BluetoothGatt gatt;
  public BluetoothGattCharacteristic writeCharacteristic;
  public boolean writeInFlight;
  /**
   * Set once the X3 link can take commands. Sync, manual measurements, recordings, oxygen
   * settings, sport mode and DFU entry all refuse to start while it is false, and disconnect
   * clears it.
   */
  public boolean ready;
  /**
   * The X3 history read in progress. Many commands check its active flag to avoid interleaving
   * their packets with sync traffic.
   */
  public volatile ClockSyncSession syncSession;
  // source_id of the last live steps sample; BlePacketTask delivers a repeat from it as empty.
  public Object lastLiveStepsSourceId;

  public Context context;
  public MethodChannel channel;
  public EventChannel events;
  /**
   * Store for records, device info and raw payloads. setUser can replace it with another database
   * file, but only while no user is signed in.
   */
  public InboxDatabase inbox;
  public EventSink eventSink;
  /**
   * Needed only to show permission prompts; null between activity attachments, when
   * requestPermissionsThen answers NO_ACTIVITY.
   */
  public Activity activity;
  public ActivityPluginBinding activityBinding;
  /**
   * SR SDK helper, created lazily by getOrCreateHelper and torn down and nulled in disconnect.
   * That way its listeners are registered again with the current generation.
   */
  public BluetoothHelper helper;

  /**
   * Signed-in user set by setUser. connectedUserId records who was signed in when the ring
   * connected, and most commands require both to match so that a user switch cannot act on another
   * user's link.
   */
  public volatile String userId;
  /**
   * Four wearer values parsed by WearerParser. sendInitialDeviceInfo sends them to an SR ring, and
   * startX3Sync uses the raw map passed with the sync call instead.
   */
  public volatile int[] wearerProfile;
  public volatile String connectedUserId;
  /**
   * Kept with syncState so emitRecords can repeat the last state and reason when X3 records arrive
   * outside an active sync.
   */
  public volatile String syncReason;
  public volatile String connectedDeviceId;
  /**
   * Address used as the DFU address fallback in updateFirmware, but only when the requested id is
   * the connected device.
   */
  public volatile String pendingAddress;
  /**
   * Command step for which the 120-second stall check was last posted. scheduleSyncProgress posts
   * a new check only when the step changes.
   */
  public int progressStep;
  /**
   * Raised on every disconnect and storage error. Callbacks, listeners and executor tasks capture
   * it and skip their work when it has moved on.
   */
  public volatile int sessionGeneration;
  /**
   * Non-null while a blood-oxygen settings exchange runs. onMethodCall then refuses the
   * conflicting commands with OXYGEN_BUSY.
   */
  public OxygenCommand oxygenCommand;
  public boolean connected;
  /**
   * Pending caller of the oxygen exchange, answered exactly once by completeOxygenSetting.
   */
  public ResultCallback oxygenResult;
  /**
   * Metric of the running manual measurement, or null. It also serves as the measurement-busy flag
   * throughout the method handler.
   */
  public volatile String activeMetric;
  /**
   * Pending caller of the last sport-mode command. Only one may be outstanding, and
   * completeSportMode answers and clears it.
   */
  public ResultCallback sportModeResult;
  /**
   * Device that the measurement started on. stopMeasurement refuses to act when the connected
   * device differs.
   */
  public String measurementDeviceId;
  public Number lastReading;
  /**
   * Recording mode 1 to 3 while a raw recording runs, 0 otherwise. Several commands use a non-zero
   * value as a busy flag.
   */
  public int recordingMode;
  public long lastReadingTime;
  /**
   * Set when the ring first acknowledges or streams the recording. A rejection packet ends the
   * recording only while this is still false.
   */
  public boolean recordingStarted;
  public int sampleCount;
  public volatile long measurementStartMillis;
  /**
   * Firmware update in progress. While it is non-null, onMethodCall refuses every method in
   * FIRMWARE_BUSY_METHODS with FIRMWARE_BUSY.
   */
  public RingSession dfuTarget;
  /**
   * Id of the running practice, or null. It blocks the measurement, sync, recording and firmware
   * commands listed in onMethodCall.
   */
  public String practiceSessionId;
  /**
   * The callback and continuation of the one outstanding permission prompt. Both are cleared
   * together whenever the prompt resolves or is cancelled.
   */
  public ResultCallback permissionResult;
  public SessionCallable permissionCallback;

  /**
   * Every timeout and follow-up task is posted here. A task that runs on the main thread stays
   * ordered with event delivery in sendEvent.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so storage and raw-packet tasks run in submission order. onDetachedFromEngine
   * shuts it down, and onAttachedToEngine replaces it when needed.
   */
  public ExecutorService executor = Executors.newSingleThreadExecutor();
  // Per-metric support flags reported by an SR ring.
  public Object metricSupport = MapsKt.emptyMap();
  /**
   * Metrics alternated by the running practice, reset to the empty list when it ends.
   */
  public List practiceMetrics = EmptyList.INSTANCE;
  /**
   * start returns a ticket and reset invalidates the earlier ones. Delayed tasks receive the
   * ticket, and code such as onX3Packet checks it with isCurrent before acting.
   */
  public final TimeoutClock practiceClock = new TimeoutClock();
  public final TimeoutClock measurementClock = new TimeoutClock();
  public final TimeoutClock scanClock = new TimeoutClock();
  public final TimeoutClock pollClock = new TimeoutClock();
  /**
   * Scan results keyed by upper-case address. LinkedHashMap keeps first-seen order for
   * emitDeviceList, and a device lives in only one of the two maps, with the SR classification
   * winning.
   */
  public final LinkedHashMap scannedSrDevices = new LinkedHashMap<>();
  /**
   * Vendor reported in the scan_state event that stopScan emits.
   */
  public String scanVendor = "sr";
  public final LinkedHashMap scannedX3Devices = new LinkedHashMap<>();
  /**
   * byte[] packets waiting for the X3 write characteristic. writeNextPacket removes them from the
   * front, and failures and disconnects clear the whole queue.
   */
  public final ArrayDeque outgoingQueue = new ArrayDeque<>();
  /**
   * Last sync state emitted, starting at "idle". It is read back when emitRecords needs to repeat
   * it.
   */
  public volatile String syncState = "idle";
  public final TimeoutClock syncClock = new TimeoutClock();
  public final TimeoutClock oxygenClock = new TimeoutClock();
  public final TimeoutClock sportModeClock = new TimeoutClock();
  public final TimeoutClock recordingClock = new TimeoutClock();

  // Request code of the most recent permission prompt.
  public int permissionRequestCode = 7318;
  /**
   * The same listener instance must be registered in startDfuTransfer and unregistered in
   * cancelDfuUpdate.
   */
  public final DfuProgressListener dfuProgressListener = new DfuProgressListener(this);

  @Override
  public final void onAttachedToEngine(FlutterPluginBinding binding) {
    // Called when the engine attaches; sets up storage and both channels.
    BinaryMessenger messenger = binding.binaryMessenger;
    context = binding.applicationContext;
    // onDetachedFromEngine shuts the executor down, so a later attach needs a fresh one before any
    // storage task can be queued.
    if (executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
    // Opens the default inbox file. setUser may swap it for a preview database before a user signs
    // in.
    inbox = new InboxDatabase(this.context, "ring_inbox.db", null, 1);

    // Method calls arrive on one channel, and events leave through the second channel's sink once
    // the app listens.
    MethodChannel methodChannel = new MethodChannel(messenger, "cusa/ring");
    methodChannel.setMethodCallHandler(this);
    channel = methodChannel;
    EventChannel eventChannel = new EventChannel(messenger, "cusa/ring/events");
    eventChannel.setStreamHandler(this);
    events = eventChannel;
  }

  @Override
  public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Teardown order matters. The DFU state is dropped without aborting the transfer, and
    // disconnect runs while the event sink still exists, so its final events can still be
    // delivered.
    cancelDfuUpdate(false);
    disconnect();
    detachActivity();
    channel.setMethodCallHandler(null);
    events.setStreamHandler(null);
    eventSink = null;
    // This task is queued before shutdown, so it still runs after any storage work already waiting
    // on the executor.
    executor.execute(new TargetTask(26, inbox));
    executor.shutdown();
  }

  @Override
  public final void onAttachedToActivity(ActivityPluginBinding binding) {
    // Keeps the binding so detachActivity can unregister this plugin from the permission-result
    // listeners later.
    activityBinding = binding;
    ActivityBinding current = (ActivityBinding) binding;
    activity = current.activity;
    current.listeners.add(this);
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
    detachActivity();
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public final void onDetachedFromActivity() {
    detachActivity();
  }

  public final void detachActivity() {
    // A prompt cannot be answered without an activity, so any pending caller is failed with
    // CANCELLED before the activity is dropped.
    cancelPermissionRequest();
    ActivityPluginBinding current = activityBinding;
    if (current != null) {
      ((ActivityBinding) current).listeners.remove(this);
    }
    activityBinding = null;
    activity = null;
  }

  @Override
  public final void onListen(Object arguments, EventSink sink) {
    // Events are dropped until the app listens. The sink is the only delivery path used by the
    // posted event tasks.
    eventSink = sink;
  }

  @Override
  public final void onCancel() {
    eventSink = null;
  }

  @Override
  public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes belong to other plugins and are left to them. Every call
    // that matches the code returns true, even when no prompt is pending.
    if (requestCode != permissionRequestCode) return false;
    ResultCallback result = permissionResult;
    if (result != null) {
      SessionCallable callback = permissionCallback;
      // The pending fields are cleared before the continuation runs, so it can start another
      // permission request without being refused as BUSY.
      permissionResult = null;
      permissionCallback = null;
      // An empty grantResults array means the request was interrupted, and it is answered as a
      // denial.
      if (grantResults.length != 0) {
        // Grants are re-checked with checkSelfPermission rather than taken from grantResults, so
        // every required permission must be held, not only the ones in this prompt.
        for (String required : requiredPermissions()) {
          if (context.checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", null, "Bluetooth permission is required");
            return true;
          }
        }
        if (callback != null) {
          callback.invoke();
        }
        return true;
      }
      result.error("PERMISSION_DENIED", null, "Bluetooth permission is required");
      return true;
    }
    return true;
  }

  @Override
  public final void onMethodCall(MethodCall call, ResultCallback callback) {
    // The whole dispatch runs under the plugin monitor, so it cannot interleave with the
    // synchronized emitters or with disconnect.
    synchronized (this) {
    try {
      // FIRMWARE_BUSY_METHODS holds the methods refused during a firmware update.
      // Status, record draining and the stop commands stay available.
      if (dfuTarget != null && FIRMWARE_BUSY_METHODS.contains(call.method)) {
        callback.error("FIRMWARE_BUSY", null, "Wait for the firmware update to finish");
        return;
      }
      // An oxygen-settings exchange owns the write queue until the ring confirms, so anything that
      // writes to the ring or reads its state is refused.
      if (oxygenCommand != null && SetsKt.setOf(new String[]{"sync", "measure", "measureOxygen",
          "startRecording", "updateFirmware", "getOxygenMonitoring",
          "setOxygenMonitoring", "startPractice"})
          .contains(call.method)) {
        callback.error("OXYGEN_BUSY", null, "Wait for blood oxygen settings to be confirmed");
        return;
      }
      // Practice drives measurements itself. startPractice is left out of this set because it
      // answers a duplicate session id on its own.
      if (practiceSessionId != null && SetsKt.setOf(new String[]{"sync", "measure",
          "measureOxygen", "stopMeasurement", "startRecording", "updateFirmware",
          "getOxygenMonitoring", "setOxygenMonitoring"}).contains(call.method)) {
        callback.error("MEASUREMENT_BUSY", null, "Practice is recording");
        return;
      }
      switch (call.method) {
        case "startScan": {
          // Scanning requires a signed-in user, because onDeviceFound drops results once userId
          // changes.
          if (userId == null) {
            callback.error("AUTH_REQUIRED", null, "Sign in first");
            return;
          }
          String vendor = (String) call.argument("vendor");
          // A missing vendor becomes "" and is rejected. Only "sr", "x3" or "auto" start a scan.
          if (vendor == null) vendor = "";
          if (!"sr".equals(vendor) && !"x3".equals(vendor) && !"auto".equals(vendor)) {
            callback.error("INVALID_VENDOR", null, "Choose an SR or X3 ring");
            return;
          }
          if (connectedDeviceId != null) {
            callback.error("CONNECTION_BUSY", null, "Disconnect the current ring before scanning");
            return;
          }
          // The scan starts only after permissions are granted. ScanStartTask receives vendor and
          // mode 0, and updateFirmware uses mode 1 for its resume scan.
          requestPermissionsThen(callback, new ScanStartTask(this, vendor, 0));
          return;
        }
        case "connect": {
          String rawId = (String) call.argument("id");
          // The id is trimmed and upper-cased before the sign-in check so it can be compared with
          // the upper-case addresses stored by the scan. For example, " aa:bb:cc:dd:ee:ff "
          // becomes "AA:BB:CC:DD:EE:FF".
          String deviceId = rawId != null ? StringsKt.trim(rawId).toString().toUpperCase(Locale.ROOT) : null;
          if (userId == null) {
            callback.error("AUTH_REQUIRED", null, "Sign in first");
            return;
          }
          String vendor = (String) call.argument("vendor");
          if (!"sr".equals(vendor) && !"x3".equals(vendor)) {
            callback.error("INVALID_VENDOR", null, "Choose an SR or X3 ring");
            return;
          }
          String rawAddress = (String) call.argument("address");
          // The address defaults to the id. BluetoothAdapter.checkBluetoothAddress accepts only
          // upper-case colon-separated form, which is why it is normalized first.
          if (rawAddress == null) rawAddress = deviceId;
          String address = rawAddress != null ? StringsKt.trim(rawAddress).toString().toUpperCase(Locale.ROOT) : null;
          if (deviceId == null || deviceId.length() == 0 ||
              address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.error("INVALID_DEVICE", null, "A valid ring Bluetooth address is required");
            return;
          }
          requestPermissionsThen(callback, new ConnectTask(this, vendor, deviceId, address));
          return;
        }
        case "disconnect":
          // Always succeeds, even when nothing is connected.
          disconnect();
          callback.success(null);
          return;
        case "status": {
          // Metric names that both vendors can normalize into. The per-vendor manualMetrics lists
          // differ, with hrv for SR and temperature for X3.
          List normalizedMetrics = CollectionsKt.listOf(new String[]{"heart_rate", "spo2", "hrv", "temperature",
              "steps", "sleep_duration", "distance", "calories", "activity_duration"});
          boolean bluetoothAvailable = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
          // The SR entry is fixed and always claims availability. Only the X3 entry depends on the
          // device having the Bluetooth LE feature.
          Pair sr = TuplesKt.to("sr", MapsKt.mapOf(
              TuplesKt.to("available", Boolean.TRUE),
              TuplesKt.to("hardwareVerified", Boolean.FALSE),
              TuplesKt.to("manualMetrics", CollectionsKt.listOf(new String[]{"heart_rate", "spo2", "hrv"})),
              TuplesKt.to("normalizedMetrics", normalizedMetrics)
          ));
          Map x3 = bluetoothAvailable
              ? MapsKt.mapOf(
                  TuplesKt.to("available", Boolean.TRUE),
                  TuplesKt.to("hardwareVerified", Boolean.FALSE),
                  TuplesKt.to("manualMetrics", CollectionsKt.listOf(new String[]{"heart_rate", "spo2", "temperature"})),
                  TuplesKt.to("normalizedMetrics", normalizedMetrics),
                  TuplesKt.to("firmwareUpdate", Boolean.TRUE),
                  TuplesKt.to("recording", Boolean.TRUE),
                  TuplesKt.to("sportMode", Boolean.TRUE)
              )
              : MapsKt.mapOf(
                  TuplesKt.to("available", Boolean.FALSE),
                  TuplesKt.to("reason", "BLE_UNSUPPORTED"),
                  TuplesKt.to("manualMetrics", EmptyList.INSTANCE),
                  TuplesKt.to("normalizedMetrics", EmptyList.INSTANCE)
              );
          // The answer also carries the connection flag, the connected id (null when none) and the
          // phone's default time-zone id.
          callback.success(MapsKt.mapOf(
              TuplesKt.to("vendors", MapsKt.mapOf(sr, TuplesKt.to("x3", x3))),
              TuplesKt.to("connected", connected),
              TuplesKt.to("id", connectedDeviceId),
              TuplesKt.to("timezone", TimeZone.getDefault().getID())
          ));
          return;
        }
        case "sync": {
          // A ring connected under a different user counts as not connected.
          if (!connected || !Objects.equals(connectedUserId, userId)) {
            callback.error("NOT_CONNECTED", null, "Connect a ring first");
            return;
          }
          if (activeMetric != null) {
            callback.error("MEASUREMENT_BUSY", null, "Finish the measurement before syncing");
            return;
          }
          if (recordingMode != 0) {
            callback.error("RECORDING_BUSY", null, "Finish the recording before syncing");
            return;
          }
          if ("x3".equals(vendor)) {
            // An X3 sync is a packet exchange run by startX3Sync, which answers the callback
            // itself.
            startX3Sync((Map) call.argument("profile"), callback);
            return;
          }

          BluetoothHelper current = getOrCreateHelper();
          // The counters are reset and "requested" is emitted under the monitor, so a batch stored
          // by emitRecords on another thread cannot slip in between. The lock is re-entrant, so
          // nesting it inside the outer block is fine.
          synchronized (this) {
            receivedBatches = 0;
            receivedRecords = 0;
            emitSyncState("requested", null);
          }
          // The SR path answers success as soon as the requests are sent. Records arrive later
          // through the SDK listeners and emitRecords.
          current.synDevData();
          sendInitialDeviceInfo(current);
          callback.success(null);
          return;
        }
        case "measure":
        case "measureOxygen": {
          String metric;
          // measureOxygen is shorthand for measure with metric "spo2". Otherwise a missing metric
          // is null and fails the check below.
          if ("measureOxygen".equals(call.method)) {
            metric = "spo2";
          } else {
            metric = (String) call.argument("metric");
          }
          // heart_rate and spo2 are accepted for any vendor, hrv only for SR and temperature only
          // for X3. With no ring connected, vendor is null, so hrv or temperature fail here with
          // INVALID_METRIC before NOT_CONNECTED.
          if (!"heart_rate".equals(metric)
              && !"spo2".equals(metric)
              && !("sr".equals(vendor) && "hrv".equals(metric))
              && !("x3".equals(vendor) && "temperature".equals(metric))) {
            callback.error("INVALID_METRIC", null, "This ring does not support this manual measurement");
            return;
          }
          if (!connected || !Objects.equals(connectedUserId, userId)) {
            callback.error("NOT_CONNECTED", null, "Connect a ring first");
            return;
          }
          if (activeMetric != null) {
            callback.error("MEASUREMENT_BUSY", null, "A measurement is already running");
            return;
          }
          if (recordingMode != 0) {
            callback.error("RECORDING_BUSY", null, "Finish the recording before measuring");
            return;
          }
          // Only an explicit FALSE in metricSupport blocks a metric. A metric the ring has not
          // reported is allowed.
          if ("sr".equals(vendor) && Objects.equals(((Map) metricSupport).get(metric), Boolean.FALSE)) {
            callback.error("MEASUREMENT_UNSUPPORTED", null, "This ring model does not support this measurement");
            return;
          }
          if ("x3".equals(vendor)) {
            ClockSyncSession session = syncSession;
            // X3 measurements write packets, so they wait until the link is ready and no sync,
            // queued packet or in-flight write remains.
            if (!ready || (session != null && session.active) || !outgoingQueue.isEmpty() || writeInFlight) {
              callback.error("SYNC_BUSY", null, "Wait for the current sync to finish");
              return;
            }
            startX3Measurement(metric);
            callback.success(null);
            return;
          }
          // getOrCreateHelper throws SecurityException or RingStateException when permissions are
          // missing or Bluetooth is off, and the catch turns those into error codes.
          startSensorMeasurement(getOrCreateHelper(), metric);
          callback.success(null);
          return;
        }
        case "stopMeasurement":
          if (userId == null) {
            callback.error("AUTH_REQUIRED", null, "Sign in first");
            return;
          }
          // Stopping with nothing running succeeds, so the call can be repeated safely.
          if (activeMetric == null) {
            callback.success(null);
            return;
          }
          // Stops only when the measurement's device is still connected for the same user.
          // Otherwise the state is left alone and NOT_CONNECTED is returned.
          if (connected && Objects.equals(connectedUserId, userId) &&
              Objects.equals(measurementDeviceId, connectedDeviceId)) {
            stopMeasurementSensor();
            endMeasurement("cancelled", null);
            callback.success(null);
          } else {
            callback.error("NOT_CONNECTED", null, "Connect a ring first");
          }
          return;
        case "drainRecords": {
          String currentUser = userId;
          Object records;
          if (currentUser != null) {
            // Without a signed-in user the answer is an empty list rather than an error.
            records = inbox.drainRecords(currentUser);
          } else {
            records = EmptyList.INSTANCE;
          }
          callback.success(records);
          return;
        }
        case "ackRecords": {
          String batchId = (String) call.argument("batchId");
          // A missing batchId is thrown and reaches reportError, which answers SDK_ERROR with the
          // exception's simple class name.
          if (batchId == null) throw new IllegalStateException("Missing batchId");
          String currentUser = userId;
          if (currentUser != null) inbox.ackRecords(currentUser, batchId);
          callback.success(null);
          return;
        }
        case "rawBatch": {
          String currentUser = userId;
          Object batch = null;
          // Signed out, the answer is null. Signed in, maxBytes is required and passed to the
          // inbox as the batch size limit.
          if (currentUser != null) {
            Integer maxBytes = (Integer) call.argument("maxBytes");
            if (maxBytes == null) throw new IllegalStateException("Missing maxBytes");
            batch = inbox.rawBatch(maxBytes, currentUser);
          }
          callback.success(batch);
          return;
        }
        case "ackRaw": {
          Number lastId = (Number) call.argument("lastId");
          if (lastId == null) {
            throw new IllegalStateException("Missing lastId");
          }
          // Acknowledges raw rows for the current user by the last id received. Signed out, the
          // call still succeeds without touching storage.
          long lastIdValue = lastId.longValue();
          String currentUser = userId;
          if (currentUser != null) inbox.ackRaw(lastIdValue, currentUser);
          callback.success(null);
          return;
        }
        case "updateFirmware": {
          if (userId == null) {
            callback.error("AUTH_REQUIRED", null, "Sign in first");
            return;
          }
          // Firmware updates exist only for X3 rings, so the vendor argument must be "x3".
          if (!Objects.equals(call.argument("vendor"), "x3")) {
            callback.error("INVALID_VENDOR", null, "Only X3 rings take firmware updates");
            return;
          }
          String rawId = (String) call.argument("id");
          String id = rawId != null ? StringsKt.trim(rawId).toString().toUpperCase(Locale.ROOT) : null;
          String rawAddress = (String) call.argument("address");
          // Address resolution when none is given: pendingAddress, but only if the requested id is
          // the connected device, else the id itself. For example, id "AA:BB:CC:DD:EE:01" with a
          // different ring connected falls back to that id.
          if (rawAddress == null) {
            rawAddress = pendingAddress;
            if (rawAddress == null || !Objects.equals(connectedDeviceId, id)) rawAddress = null;
            if (rawAddress == null) rawAddress = id;
          }
          String address = rawAddress != null ? StringsKt.trim(rawAddress).toString().toUpperCase(Locale.ROOT) : null;
          if (id == null || id.length() == 0 || address == null ||
              !BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.error("INVALID_DEVICE", null, "A valid ring Bluetooth address is required");
            return;
          }
          String path = (String) call.argument("path");
          File file = path != null ? new File(path) : null;
          // The package must be an existing regular file with at least one byte; a directory or an
          // empty file is rejected.
          boolean packageExists = file != null && file.isFile() && file.length() > 0L;
          if (!packageExists) {
            callback.error("FIRMWARE_FILE_MISSING", null, "The firmware package is missing");
            return;
          }
          RingSession session = new RingSession(id, address, path);
          // Resume skips all link checks and instead requires no connection at all. It starts a
          // mode-1 scan task with the session after permissions are granted.
          if (Objects.equals(call.argument("resume"), Boolean.TRUE)) {
            if (connectedDeviceId != null) {
              callback.error("CONNECTION_BUSY", null, "Disconnect the current ring first");
              return;
            }
            requestPermissionsThen(callback, new ScanStartTask(this, session, 1));
            return;
          }
          // A fresh update requires this exact X3 ring connected for the current user, with no
          // measurement, recording or sync running.
          if (!(connected && Objects.equals(connectedUserId, userId) &&
              Objects.equals(vendor, "x3") && Objects.equals(connectedDeviceId, id))) {
            callback.error("NOT_CONNECTED", null, "Connect the ring first");
            return;
          }
          if (activeMetric != null) {
            callback.error("MEASUREMENT_BUSY", null, "Finish the measurement before updating");
            return;
          }
          if (recordingMode != 0) {
            callback.error("RECORDING_BUSY", null, "Finish the recording before updating");
            return;
          }
          ClockSyncSession current = syncSession;
          if (!ready || (current != null && current.active) || !outgoingQueue.isEmpty() || writeInFlight) {
            callback.error("SYNC_BUSY", null, "Wait for the current sync to finish");
            return;
          }

          // dfuTarget is set before the reboot command is queued, so any call arriving from now on
          // is refused with FIRMWARE_BUSY.
          dfuTarget = session;
          enterDfuMode(session);
          callback.success(null);
          return;
        }
        case "getOxygenMonitoring":
        case "setOxygenMonitoring": {
          // Both the read and the write go through the same X3 packet exchange.
          if (!"x3".equals(vendor)) {
            callback.error("OXYGEN_UNSUPPORTED", null, "This ring does not support automatic SpO2 settings");
            return;
          }
          // The call must name the signed-in user and the connected device, so a screen holding a
          // stale id cannot change another ring.
          if (!(connected && ready) || !Objects.equals(connectedUserId, userId) ||
              !Objects.equals(call.argument("userId"), userId) ||
              !Objects.equals(call.argument("id"), connectedDeviceId)) {
            callback.error("NOT_CONNECTED", null, "Connect the selected X3 ring first");
            return;
          }
          ClockSyncSession current = syncSession;
          if (activeMetric != null || recordingMode != 0 ||
              (current != null && current.active) || writeInFlight || !outgoingQueue.isEmpty()) {
            callback.error("SYNC_BUSY", null, "Wait for the current ring operation to finish");
            return;
          }
          // For a read, target stays null. A write needs the enabled flag, which becomes the
          // target the exchange works toward.
          boolean enable = "setOxygenMonitoring".equals(call.method);
          Boolean enabled = (Boolean) call.argument("enabled");
          if (enable && enabled == null) {
            callback.error("INVALID_ARGUMENT", null, "An enabled flag is required");
            return;
          }
          Boolean target = null;
          if (enable) target = enabled;
          // The command is stored before its first packet is sent, so onX3Packet can match the
          // replies. The result is answered later by completeOxygenSetting rather than here.
          OxygenCommand command = oxygenCommand = new OxygenCommand(target);
          oxygenResult = callback;
          byte[] first = command.firstPacket();
          long ticket = oxygenClock.start();
          outgoingQueue.add(first);
          writeNextPacket();
          // The kind-4 timeout carries the oxygenClock ticket. Each later step in onX3Packet
          // starts a new ticket, which leaves this timeout stale.
          mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 4), 12000L);
          return;
        }
        case "startRecording": {
          Integer mode = (Integer) call.argument("mode");
          int rawMode = 0;
          if (mode != null) rawMode = mode;
          // Valid modes are 1, 2 and 3. A missing mode reads as 0 and is rejected.
          if (rawMode < 1 || rawMode >= 4) {
            callback.error("INVALID_MODE", null, "Choose raw data mode 1, 2 or 3");
            return;
          }
          if (!(connected && Objects.equals(connectedUserId, userId) && Objects.equals(vendor, "x3"))) {
            callback.error("NOT_CONNECTED", null, "Connect an X3 ring first");
            return;
          }
          if (recordingMode != 0) {
            callback.error("RECORDING_BUSY", null, "A recording is already running");
            return;
          }
          if (activeMetric != null) {
            callback.error("MEASUREMENT_BUSY", null, "Finish the measurement before recording");
            return;
          }
          ClockSyncSession current = syncSession;
          if (!ready || (current != null && current.active) || !outgoingQueue.isEmpty() || writeInFlight) {
            callback.error("SYNC_BUSY", null, "Wait for the current sync to finish");
            return;
          }
          Integer seconds = (Integer) call.argument("seconds");
          // seconds defaults to 60 when absent and is passed to RangesKt.coerceIn with the bounds 5
          // and 3600.
          startRecordingMode(rawMode, RangesKt.coerceIn(seconds != null ? seconds.intValue() : 60, 5, 3600));
          callback.success(null);
          return;
        }
        case "stopRecording":
          // Flags 6 include bit 2, so the code is dropped. A no-op when no recording runs, yet the
          // caller always gets success.
          endRecordingDefault(this, "cancelled", null, 6);
          callback.success(null);
          return;
        case "sportMode": {
          // Action names map to the command numbers 1 to 4. An unknown name returns null from the
          // map and is rejected.
          Map commands = MapsKt.mapOf(
              TuplesKt.to("start", 1),
              TuplesKt.to("pause", 2),
              TuplesKt.to("resume", 3),
              TuplesKt.to("stop", 4)
          );
          Integer action = (Integer) commands.get(call.argument("action"));
          Integer rawMode = (Integer) call.argument("mode");
          // Only "start" needs a mode, in the range 0 to 17. The other actions ignore the mode and
          // send 0; for example, "pause" sends action 2 with mode 0.
          if (action == null || (action.intValue() == 1 &&
              (rawMode == null || rawMode.intValue() < 0 || rawMode.intValue() >= 18))) {
            callback.error("INVALID_ARGUMENT", null, "Unknown sport mode command");
            return;
          }
          if (!"x3".equals(vendor) || !connected || !ready ||
              !Objects.equals(connectedUserId, userId) ||
              !Objects.equals(call.argument("userId"), userId) ||
              !Objects.equals(call.argument("id"), connectedDeviceId)) {
            callback.error("NOT_CONNECTED", null, "Connect the selected X3 ring first");
            return;
          }
          // Replies carry no request id, so a second command could not be told apart from the
          // first. Only one may wait for an answer.
          if (sportModeResult != null) {
            callback.error("SPORT_MODE_BUSY", null, "The ring has not answered the last sport mode command");
            return;
          }
          // Only "start" conflicts with measurements, recordings and oxygen exchanges. Pause,
          // resume and stop go through regardless.
          if (action.intValue() == 1 &&
              (activeMetric != null || recordingMode != 0 || oxygenCommand != null)) {
            callback.error("MEASUREMENT_BUSY", null, "Wait for the current measurement to finish");
            return;
          }
          sportModeResult = callback;
          long ticket = sportModeClock.start();
          int sportMode = 0;
          if (action.intValue() == 1) {
            sportMode = rawMode;
          }
          outgoingQueue.add(RingParser.buildSportCommand(action, sportMode));
          writeNextPacket();
          // The answer comes from an opcode-25 packet handled in onX3Packet, or from the kind-6
          // timeout after 6 seconds.
          mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 6), 6000L);
          return;
        }
        case "startPractice":
          startPractice(call, callback);
          return;
        case "stopPractice": {
          // A stop for any other session id leaves the running practice alone, yet the caller is
          // still answered.
          if (Objects.equals(call.argument("sessionId"), practiceSessionId)) endPractice("stopped");
          // The callback goes to a task queued on the single-thread executor after the stop
          // event's storage task, so that task runs first.
          executor.execute(new HandlerTask(7, this, callback));
          return;
        }
        case "stopScan":
          // Stopping a scan also cancels a pending permission prompt, which may belong to a scan
          // or connect that has not started yet.
          cancelPermissionRequest();
          stopScanCancelled(this);
          callback.success(null);
          return;
        case "purgeUser": {
          String id = (String) call.argument("userId");
          // With no userId argument, the signed-in user is purged. Purging the signed-in user also
          // aborts any firmware transfer and drops the link.
          if (id == null) id = userId;
          if (Objects.equals(id, userId)) {
            cancelDfuUpdate(true);
            disconnect();
          }
          if (id != null) {
            inbox.purgeUser(id);
            // Deletes this user's stored time-zone and mark entries as well as the inbox rows.
            clearUserPrefs(id);
          }
          callback.success(null);
          return;
        }
        case "setWearer": {
          Object arguments = call.arguments;
          Map raw = arguments instanceof Map ? (Map) arguments : null;
          int[] wearer = WearerParser.parse(raw);
          // A null or empty argument map clears the wearer profile. A non-empty map that fails to
          // parse is rejected, and the previous profile is kept.
          if (raw != null && !raw.isEmpty() && wearer == null) {
            callback.error("INVALID_ARGUMENT", null, "\u8eab\u9ad8\u3001\u4f53\u91cd\u6216\u5e74\u9f84\u65e0\u6548\u3002");
            return;
          }
          wearerProfile = wearer;
          callback.success(null);
          return;
        }
        case "setUser": {
          String databaseName;
          // The preview flags choose a different database file. Without either flag the current
          // inbox is kept, whatever file it uses.
          if (Objects.equals(call.argument("localExplorePreview"), Boolean.TRUE)) {
            databaseName = "ring_inbox_explore_local.db";
          } else if (Objects.equals(call.argument("hongKongPreview"), Boolean.TRUE)) {
            databaseName = "ring_inbox_hk_preview.db";
          } else {
            databaseName = null;
          }
          if (databaseName != null && !Objects.equals(inbox.getDatabaseName(), databaseName)) {
            // Storage can only switch while signed out. Callers must select storage before setting
            // the user, or the thrown exception answers SDK_ERROR.
            if (userId != null) {
              throw new IllegalStateException("Select storage before signing in");
            }
            inbox.close();
            inbox = new InboxDatabase(context, databaseName);
          }
          String newUserId = (String) call.argument("userId");
          // Changing users tears down the link and any firmware transfer and forgets the wearer.
          // Setting the same user again leaves the connection intact.
          if (!Objects.equals(newUserId, userId)) {
            cancelDfuUpdate(true);
            disconnect();
            wearerProfile = null;
          }
          userId = newUserId;
          callback.success(null);
          return;
        }
        default:
          callback.notImplemented();
      }
    } catch (Exception error) {
      // Any exception from a branch, including SecurityException from permission checks, is mapped
      // to an error code here rather than escaping to the channel.
      reportError(callback, error);
    }
    }
  }

  /**
   * Logs the exception class and its stack frames but not the message. For example, two frames
   * give "at f1", a newline, then "at f2", with no newline before the first frame.
   */
  public static void reportError(ResultCallback callback, Exception error) {
    String name = error.getClass().getName();
    StringBuilder trace = new StringBuilder();
    int count = 0;
    for (StackTraceElement element : error.getStackTrace()) {
      if (++count > 1) {
        trace.append("\n");
      }
      trace.append("at " + element);
    }
    Log.e("RingBridge", name + "\n" + trace.toString());
    // Mapping runs from most to least specific: a missing permission, then Bluetooth off or the
    // adapter missing, then SDK_ERROR carrying only the simple class name.
    if (error instanceof SecurityException) {
      callback.error("PERMISSION_DENIED", null, "Bluetooth permission is required");
      return;
    }
    if (error instanceof RingStateException) {
      callback.error("BLUETOOTH_OFF", null, "Turn Bluetooth on to connect a ring");
      return;
    }
    callback.error("SDK_ERROR", null, error.getClass().getSimpleName());
  }

  public final void startX3Sync(Map rawWearer, ResultCallback callback) {
    // Runs under the method-call lock. gatt can still be null while ready is true only if other
    // code says so, so both are checked.
    if (!ready || gatt == null) {
      callback.error("NOT_CONNECTED", null, "\u6307\u73af\u8fde\u63a5\u5c1a\u672a\u5c31\u7eea\u3002");
      return;
    }
    ClockSyncSession current = syncSession;
    if ((current != null && current.active) || !outgoingQueue.isEmpty() || writeInFlight) {
      callback.error("SYNC_BUSY", null,
          "\u6307\u73af\u6b63\u5728\u540c\u6b65\uff0c\u8bf7\u7b49\u5f85\u5f53\u524d\u8bfb\u53d6\u5b8c\u6210\u3002");
      return;
    }

    // A new session object replaces the old one at once, so packets still arriving for a previous
    // read go to this session's accept.
    ClockSyncSession session = new ClockSyncSession();
    syncSession = session;
    progressStep = 0;
    synchronized (this) {
      receivedBatches = 0;
      receivedRecords = 0;
      emitSyncState("requested", null);
    }
    TimeZone phoneZone = TimeZone.getDefault();
    long nowMillis = System.currentTimeMillis();

    // Read marks saved for this user and ring: "1|start|end|saved|ranges|patterns".
    HexCodec correction = null;
    String markUser = connectedUserId;
    String markDevice;
    // Marks are stored per user and device under the key "user|device", so they exist only while
    // both ids are known.
    if (markUser != null && (markDevice = connectedDeviceId) != null) {
      String stored = context.getSharedPreferences("cusa_ring_x3_marks", Context.MODE_PRIVATE)
          .getString(markUser + "|" + markDevice, null);
      if (stored != null) {
        try {
          // The -1 limit keeps trailing empty fields. For example, "1|10|20|30||" splits into six
          // parts; without it only four would remain and the record would be rejected.
          String[] parts = stored.split("\\|", -1);
          if (parts.length == 6 && parts[0].equals("1")) {
            HexCodec parsed = new HexCodec();
            parsed.localRefTime = Long.parseLong(parts[1]);
            parsed.deviceRefTime = Long.parseLong(parts[2]);
            parsed.sentTime = Long.parseLong(parts[3]);
            // An empty ranges field means no stored ranges. Each range must be two 12-character
            // hex bounds joined by "-".
            String[] ranges = parts[4].isEmpty() ? new String[0] : parts[4].split(",");
            boolean valid = true;
            for (String range : ranges) {
              String[] bounds = range.split("-");
              if (bounds.length != 2 || bounds[0].length() != 12 || bounds[1].length() != 12) {
                valid = false;
                break;
              }
              parsed.recordList.add(new byte[][]{HexCodec.decode(bounds[0]), HexCodec.decode(bounds[1])});
            }
            if (valid) {
              String[] patterns = parts[5].isEmpty() ? new String[0] : parts[5].split(";");
              for (String pattern : patterns) {
                String[] fields = pattern.split(":");
                int command = Integer.parseInt(fields[0]);
                // The expected value width depends on the command's history count, minus one more
                // byte when the command is 81, or two more otherwise. For example, a history count
                // of 16 for another command gives 13 bytes, or 26 hex characters.
                int width = RingParser.historyCountFor(command) - 1 - (command == 81 ? 1 : 2);
                String[] values = fields[1].split("\\.");
                // Each command can keep at most six stored values, and a non-positive width
                // rejects the whole record.
                if (fields.length != 2 || width <= 0 || values.length > 6) {
                  valid = false;
                  break;
                }
                byte[][] decoded = new byte[values.length][];
                for (int index = 0; index < values.length; index++) {
                  if (values[index].length() != width * 2) {
                    valid = false;
                    break;
                  }
                  decoded[index] = HexCodec.decode(values[index]);
                }
                // One bad value invalidates the whole marks record, not only that command's entry.
                if (!valid) break;
                parsed.recordsByType.put(command, decoded);
              }
            }
            if (valid) correction = parsed;
          }
        } catch (RuntimeException ignored) {
          correction = null;
        }
      }
    }

    int[] wearer;
    int[] ringWearer;
    // A wearer is used only when the link has both ids and the raw map parses. The first value is
    // flipped, 1 becoming 0 and anything else 1, and the other three are copied.
    if (connectedUserId != null && connectedDeviceId != null && (wearer = WearerParser.parse(rawWearer)) != null) {
      ringWearer = new int[]{
          wearer[0] == 1 ? 0 : 1,
          wearer[1],
          wearer[2],
          wearer[3]
      };
    } else {
      ringWearer = null;
    }
    // A wearer switches the session to the extended command plan. Without one the base plan runs.
    session.rawValues = (ringWearer == null || ringWearer.length != 4) ? null : ringWearer.clone();
    session.commandPlan = session.rawValues == null
        ? ClockSyncSession.COMMAND_PLAN
        : ClockSyncSession.COMMAND_PLAN_EXTENDED;
    session.pendingCount = 0;
    session.packetCount = 0;
    session.retries = 0;
    session.readCount = 0;
    session.stepIndex = 0;
    session.cancelled = false;
    session.phoneZone = phoneZone;
    session.baseTimeMillis = nowMillis;
    session.ringZone = null;
    session.zoneTimeline = null;
    session.errorReason = null;
    session.finished = false;
    // active is set before the first request is fed, because feedReceivedPacket returns early for
    // an inactive session.
    session.active = true;
    session.seenPackets.clear();
    Arrays.fill(session.packetCounts, 0);
    session.reference = correction;
    session.timeValid = false;
    session.currentTimeBytes = null;
    session.lastDeviceDateBytes = null;
    session.statusText = null;
    session.candidates.clear();
    session.patternsByCommand.clear();
    session.unsupportedCommands.clear();
    session.recentPackets.clear();
    session.recentWindow.clear();
    // Stored ranges become the starting candidates, so the read can use what earlier syncs
    // recorded for this ring.
    if (correction != null) {
      session.candidates.addAll(correction.recordList);
    }
    // Queues the first request and arms the sync timeouts. Replies then arrive through onX3Packet,
    // which feeds each follow-up request.
    feedReceivedPacket(session.buildRequest(nowMillis, false));

    // Success means the read started. Progress and the outcome follow as sync_state events.
    callback.success(null);
  }

  /**
   * Runs for every scan result. It drops results from an older generation, a changed user, a
   * stopped scan, a stale scan ticket, or, on API 26 and later, a non-connectable device. The SR
   * test is tried first unless the search is X3-only.
   */
  public static final void onDeviceFound(String searchVendor, RingBridgePlugin plugin, int expectedGeneration,
      String activeUserId, long timestampMillis, ScanResult result) {
    srMatch: {
      if (!searchVendor.equals("x3") && expectedGeneration == plugin.sessionGeneration &&
          Objects.equals(activeUserId, plugin.userId) && plugin.scanning && plugin.scanClock.isCurrent(timestampMillis) &&
          (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || result.isConnectable())) {
        ScanRecord record = result.getScanRecord();
        if (record == null) break srMatch;
        K6ManufacturerInfo k6 = K6ManufacturerInfo.parse(
            record.getServiceUuids(),
            record.getManufacturerSpecificData()
        );
        // SR rings must advertise parseable K6 manufacturer info with a pid of at least 5.
        if (k6 == null || k6.pid < 5) break srMatch;
        String deviceName = record.getDeviceName();
        String advertisedName = deviceName != null ? StringsKt.trim(deviceName).toString() : null;
        if (advertisedName != null && advertisedName.length() <= 0) advertisedName = null;
        // Falls back to the cached device name. An SR ring with no non-blank name is not listed
        // and is tried as X3 below.
        if (advertisedName == null) {
          String cached = result.getDevice().getName();
          if (cached == null || (advertisedName = StringsKt.trim(cached).toString()).length() <= 0) {
            advertisedName = null;
          }
          if (advertisedName == null) break srMatch;
        }
        String address = result.getDevice().getAddress().toUpperCase(Locale.ROOT);
        // SR classification wins. A device first listed as X3 moves to the SR map when its SR data
        // shows up.
        plugin.scannedX3Devices.remove(address);
        plugin.scannedSrDevices.put(address, MapsKt.mapOf(
            new Pair("id", address),
            new Pair("address", address),
            new Pair("name", advertisedName),
            new Pair("vendor", "sr"),
            new Pair("rssi", result.getRssi())
        ));
        plugin.emitDeviceList();
        return;
      }
    }
    // The same freshness checks are repeated, because this path is also reached after the SR test
    // fails.
    if ("sr".equals(searchVendor) || expectedGeneration != plugin.sessionGeneration ||
        !Objects.equals(activeUserId, plugin.userId) || !plugin.scanning ||
        !plugin.scanClock.isCurrent(timestampMillis) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !result.isConnectable())) return;

    String name = null;
    try {
      name = result.getDevice().getName();
    } catch (SecurityException error) {
      // Without the connect permission the cached name is unavailable.
    }
    ScanRecord record = result.getScanRecord();
    String advertisedName = null;
    if (record != null) {
      String deviceName = record.getDeviceName();
      if (deviceName != null) {
        advertisedName = StringsKt.trim(deviceName).toString();
        if (advertisedName.length() <= 0) advertisedName = null;
      }
    }
    // X3 candidates may have an empty name, unlike SR, because the manufacturer bytes alone can
    // identify them.
    if (advertisedName == null) {
      advertisedName = name != null ? StringsKt.trim(name).toString() : null;
      if (advertisedName == null) advertisedName = "";
    }
    byte[] manufacturer = record == null ? null :
        record.getManufacturerSpecificData(0x1234);
    // An X3 ring advertises 0x23 0x01 at the end of its 8-byte manufacturer data.
    boolean byteIdentity = manufacturer != null && manufacturer.length == 8 &&
        manufacturer[6] == 0x23 && manufacturer[7] == 0x01;
    String upperName = advertisedName.toUpperCase(Locale.ROOT);
    // Names are compared upper-cased, so "x3 ring" or "Cusa-1" also match when the manufacturer
    // bytes are absent.
    if (!byteIdentity && !upperName.startsWith("X3") && !upperName.startsWith("CUSA")) {
      return;
    }

    String address = result.getDevice().getAddress().toUpperCase(Locale.ROOT);
    Map previous = (Map) plugin.scannedSrDevices.get(address);
    // A device already classified as SR is never listed as X3 too.
    if (Objects.equals(previous == null ? null : previous.get("vendor"), "sr")) return;

    plugin.scannedX3Devices.put(address, MapsKt.mapOf(
        new Pair("id", address),
        new Pair("address", address),
        new Pair("name", advertisedName),
        new Pair("vendor", "x3"),
        new Pair("rssi", result.getRssi())
    ));
    plugin.emitDeviceList();
  }

  public static void stopScanCancelled(RingBridgePlugin plugin) {
    plugin.stopScan("cancelled");
  }

  public static final void onX3Packet(RingBridgePlugin plugin, int generation, BluetoothGatt gatt, byte[] packet,
      long receivedAt, long measurementTicket) {
    // Notifications from a replaced GATT, an older generation or a non-X3 link are dropped, and so
    // are empty packets.
    if (!plugin.isCurrentX3Gatt(gatt, generation) || packet.length == 0) return;
    String deviceId = plugin.connectedDeviceId;
    if (deviceId == null) return;
    // 0x47 confirms that the ring is rebooting into its DFU bootloader.
    if ((packet[0] & 0xff) == 71) {
      RingSession target = plugin.dfuTarget;
      if (target != null && target.state.equals("entering")) {
        // disconnect raises the generation but leaves dfuTarget set, so the session survives into
        // the search for the bootloader.
        plugin.disconnect();
        plugin.scanForDfuTarget(target);
        return;
      }
    }
    int command = packet[0] & 0xff;
    // 53 answers the recording command, and 181 is 53 with the high bit set, which this code
    // treats as a rejection. Both are consumed here and never reach raw storage or the later
    // parsers.
    if (command == 53 || command == 181) {
      int mode = plugin.recordingMode;
      if (mode == 0) return;
      if (command == 181) {
        // A rejection counts only before the recording has started. Later ones are ignored.
        if (!plugin.recordingStarted) {
          endRecordingDefault(plugin, "failed", "RECORDING_REJECTED", 4);
        }
      } else if (packet.length == 16) {
        // A 16-byte acknowledgement with the current mode in byte 1 and 1 in byte 2 marks the
        // start.
        if (packet[1] == mode && packet[2] == 1 && !plugin.recordingStarted) {
          plugin.recordingStarted = true;
          emitRecordingState(plugin, "started", mode, null, null, 12);
        }
      } else if (packet.length >= 10 && packet[9] == mode) {
        if (!plugin.recordingStarted) {
          plugin.recordingStarted = true;
          emitRecordingState(plugin, "started", mode, null, null, 12);
        }
        emitRecordingState(plugin, "data", mode, null, MapsKt.mapOf(
            new Pair("receivedAt", receivedAt),
            new Pair("packet", Base64.encodeToString(packet, Base64.NO_WRAP))
        ), 4);
      }
      return;
    }

    String observedAt = RingParser.formatTimestamp(receivedAt);
    ClockSyncSession session = plugin.syncSession;
    ZoneTimeline timeline = session != null ? session.zoneTimeline : null;
    boolean syncing = session != null && session.active;
    int opcode = packet[0] & 0xff;
    // A packet is tracked for sync progress only when a sync is active, the opcode is the
    // session's current command, and that command has a history count.
    Integer trackedCommand = !syncing || session.currentCommand() != opcode ||
        RingParser.historyCountFor(opcode) <= 0 ? null : Integer.valueOf(opcode);
    // Raw storage is queued before any parsing below, so the task is submitted even when later
    // handling returns early or throws.
    plugin.executor.execute(new BlePacketTask(plugin, generation, packet, observedAt, deviceId, timeline,
        receivedAt, syncing, trackedCommand, session));

    if (opcode == 24 || opcode == RingParser.SPORT) {
      // Opcode 25 answers a sport command: 1 in byte 1 succeeds, anything else is rejected. A
      // packet with only the opcode is ignored and the command waits for its timeout.
      if (opcode == RingParser.SPORT) {
        if (packet.length > 1) {
          plugin.completeSportMode(packet[1] == 1 ? null : "SPORT_MODE_REJECTED");
        }
      } else {
        Map reading = null;
        if (packet.length == 16 || packet.length == 20) {
          // The checksum is the low byte of the sum of all bytes before the last. For example,
          // bytes summing to 0x1A3 need a final byte of 0xA3.
          int sum = 0;
          for (int index = 0; index < packet.length - 1; index++) {
            sum += packet[index] & 0xff;
          }
          if ((sum & 0xff) == (packet[packet.length - 1] & 0xff)) {
            reading = new LinkedHashMap<>();
            if (packet.length == 16) {
              // A 16-byte sport packet is an end notice when the marker is 255, a prompt when it
              // is 170, and is otherwise dropped.
              int marker = packet[1] & 0xff;
              if (marker == 255) {
                reading.put("ended", packet[2] & 0xff);
              } else if (marker != 170) {
                reading = null;
              } else {
                reading.put("prompt", packet[2] & 0xff);
              }
            } else {
              // 20-byte frames carry steps, calories, seconds and distance. The two float fields
              // are raw IEEE bits, and any out-of-range value drops the whole reading.
              long steps = RingParser.readUnsigned(packet, 2, 4);
              long seconds = RingParser.readUnsigned(packet, 10, 4);
              float calories = Float.intBitsToFloat((int) RingParser.readUnsigned(packet, 6, 4));
              float distance = Float.intBitsToFloat((int) RingParser.readUnsigned(packet, 14, 4));
              if (Float.isNaN(calories) || Float.isInfinite(calories)
                  || calories < 0.0F || calories > 100000.0F
                  || Float.isNaN(distance) || Float.isInfinite(distance)
                  || distance < 0.0F || distance > 1000.0F || steps > 1000000L
                  || seconds > 604800L) {
                reading = null;
              } else {
                // Heart rate comes from byte 1 and is added only when boundedValue returns a value
                // within 1 to 250.
                Number heartRate = RingParser.boundedValue(packet[1] & 0xff, 1.0, 250.0, true);
                if (heartRate != null) {
                  reading.put("heartRate", heartRate);
                }
                reading.put("steps", steps);
                reading.put("calories", (double) calories);
                reading.put("seconds", seconds);
                reading.put("distance", (double) distance);
              }
            }
          }
        }
        if (reading != null) {
          Map payload;
          // The observation time is always added; a reading with no fields is sent with it alone.
          if (reading.isEmpty()) {
            payload = Collections.singletonMap("observedAt", observedAt);
          } else {
            Map merged = new LinkedHashMap<>(reading);
            merged.put("observedAt", observedAt);
            payload = merged;
          }
          plugin.sendEvent(MapsKt.mapOf(
              new Pair("type", "sport"),
              new Pair("vendor", "x3"),
              new Pair("deviceIdentifier", deviceId),
              new Pair("reading", payload)
          ));
        }
      }
    }

    // Opcodes 42 and 43 and their high-bit forms 170 and 171 belong to the oxygen exchange. They
    // always return here and never reach live parsing, even when no exchange is pending.
    if (SetsKt.setOf(new Integer[]{42, 43, 170, 171}).contains(opcode)) {
      OxygenCommand oxygen = plugin.oxygenCommand;
      if (oxygen == null) return;
      Boolean target = (Boolean) oxygen.target;
      int state = oxygen.state;
      byte[] next = null;
      // Only 16-byte replies during states 1 to 3 are considered. The checksum is recomputed on a
      // copy and compared with byte 15.
      if (state >= 1 && state <= 3 && packet.length == 16) {
        byte[] check = packet.clone();
        OxygenCommand.applyChecksum(check);
        if (check[15] == packet[15]) {
          int phase = oxygen.state;
          // State 2 waits for the write acknowledgement, opcode 42, and the other states wait for
          // a read, opcode 43. The expected opcode with the high bit set means the ring does not
          // support it.
          int expected = phase == 2 ? 42 : 43;
          int received = packet[0] & 0xff;
          if (received == (expected | 0x80)) {
            oxygen.error = "OXYGEN_UNSUPPORTED";
            oxygen.state = 4;
          } else if (received == expected) {
            // After the write is acknowledged, state 3 sends a read (opcode 43, byte 1 set to 2)
            // to confirm that the settings took effect.
            if (phase == 2) {
              oxygen.state = 3;
              next = new byte[16];
              next[0] = 43;
              next[1] = 2;
              OxygenCommand.applyChecksum(next);
            } else if (packet[9] == 2) {
              byte mode = packet[1];
              // Modes 0 and 2 are accepted, and mode 2 must also carry a schedule window.
              if (mode != 0 && mode != 2 || mode == 2 && !OxygenCommand.hasWindow(packet)) {
                oxygen.error = "OXYGEN_INVALID_RESPONSE";
                oxygen.state = 4;
              } else if (oxygen.state == 3 && !Arrays.equals(Arrays.copyOfRange(packet, 1, 10),
                  Arrays.copyOfRange((byte[]) oxygen.pending, 1, 10))) {
                oxygen.error = "OXYGEN_NOT_CONFIRMED";
                oxygen.state = 4;
              } else if (oxygen.state == 1 && target != null && target.booleanValue() != (packet[1] != 0)) {
                // Write the requested on/off state, keeping the ring's schedule when it has one.
                byte[] request = new byte[16];
                // The request is stored in pending so state 3 can compare the ring's confirmation
                // against it.
                oxygen.pending = request;
                request[0] = 42;
                request[1] = (byte) (target.booleanValue() ? 2 : 0);
                request[9] = 2;
                boolean hasWindow = OxygenCommand.hasWindow(packet);
                if (hasWindow) {
                  // Keeps the ring's seven schedule bytes at offsets 2 to 8, or writes fixed
                  // values at offsets 4 to 7 when it has no window.
                  System.arraycopy(packet, 2, request, 2, 7);
                } else {
                  request[4] = 35;
                  request[5] = 89;
                  request[6] = 127;
                  request[7] = 60;
                }
                OxygenCommand.applyChecksum(request);
                oxygen.state = 2;
                // A copy is queued, so the stored request stays unchanged for the later
                // comparison.
                next = request.clone();
              } else {
                Map settings = new LinkedHashMap<>();
                oxygen.settings = settings;
                // Settings are decoded from the reply. The interval is little-endian in bytes 7
                // and 8; for example, 0x1E and 0x00 give 30 minutes.
                settings.put("enabled", packet[1] != 0);
                settings.put("mode", packet[1] & 0xff);
                settings.put("startHour", OxygenCommand.timeField(packet[2]));
                settings.put("startMinute", OxygenCommand.timeField(packet[3]));
                settings.put("endHour", OxygenCommand.timeField(packet[4]));
                settings.put("endMinute", OxygenCommand.timeField(packet[5]));
                settings.put("weekdays", packet[6] & 0xff);
                settings.put("intervalMinutes", (packet[8] & 0xff) << 8 | packet[7] & 0xff);
                oxygen.state = 4;
              }
            }
          }
        }
      }
      // An error is reported first, then confirmed settings. Otherwise the next packet is sent
      // with a fresh ticket, which makes the earlier timeout stale.
      String error = (String) oxygen.error;
      if (error != null) {
        plugin.completeOxygenSetting(error);
        return;
      }
      if (oxygen.settings != null) {
        plugin.completeOxygenSetting(null);
        return;
      }
      if (next != null) {
        long ticket = plugin.oxygenClock.start();
        plugin.outgoingQueue.add(next);
        plugin.writeNextPacket();
        plugin.mainHandler.postDelayed(new SessionTimeoutTask(plugin, ticket, 4), 12000L);
      }
      return;
    }

    try {
      long nowMillis = System.currentTimeMillis();
      // Opcode 20 carries temperature: a 16-byte packet checksummed over bytes 0 to 14, then a
      // two-byte value at offset 1 divided by 10. For example, 365 gives 36.5, and values outside
      // -20 to 60 are dropped.
      if (opcode == 20) {
        Number temperature = null;
        if (packet.length == 16) {
          int sum = 0;
          for (int index = 0; index < 15; index++) {
            sum += packet[index] & 0xff;
          }
          if ((sum & 0xff) == (packet[15] & 0xff)) {
            temperature = RingParser.boundedValue(RingParser.readUnsigned(packet, 1, 2) / 10.0, -20.0, 60.0, false);
          }
        }
        // A temperature reading finishes the measurement at once, but only when temperature is the
        // active metric and the measurement ticket is still current. The opcode never goes on to
        // the sync path.
        if (temperature != null && Objects.equals(plugin.activeMetric, "temperature") &&
            plugin.measurementClock.isCurrent(measurementTicket)) {
          plugin.onLiveReading(generation, temperature, receivedAt);
          plugin.finishMeasurement();
        }
        return;
      }
      // Activity-minute packets need the ring's time-zone timeline to place their blocks, so they
      // are skipped until the sync has loaded one.
      if (opcode == RingParser.ACTIVITY_MINUTES && timeline != null) {
        ArrayList blocks = RingParser.parseActivityMinutes(packet, timeline);
        if (!blocks.isEmpty()) {
          plugin.sendEvent(MapsKt.mapOf(
              new Pair("type", "activity_minutes"),
              new Pair("vendor", "x3"),
              new Pair("deviceIdentifier", deviceId),
              new Pair("blocks", blocks)
          ));
        }
      }
      // Every parsed live reading is broadcast. It feeds the measurement only while the ticket is
      // current and the reading has a numeric value under the active metric's key.
      LinkedHashMap live = RingParser.parseLiveReading(observedAt, packet);
      if (live != null) {
        plugin.sendEvent(MapsKt.mapOf(
            new Pair("type", "live"),
            new Pair("vendor", "x3"),
            new Pair("deviceIdentifier", deviceId),
            new Pair("reading", live)
        ));
        if (plugin.measurementClock.isCurrent(measurementTicket)) {
          String metric = plugin.activeMetric;
          Object candidate = live.get(metric == null ? "" : metric);
          Number value = candidate instanceof Number ? (Number) candidate : null;
          if (value != null) {
            plugin.onLiveReading(generation, value, receivedAt);
          }
        }
      }
      if (session != null && session.active) {
        int packetsBefore = session.packetCount;
        boolean hadMark = session.statusText != null;
        // accept returns the next request to send, or null. It can also set statusText,
        // errorReason, ringZone or finished on the session.
        byte[] reply = session.accept(packet, receivedAt, nowMillis);
        // The mark is stored once, when it first appears in this session, and only when the
        // session holds wearer values and a user is connected.
        if (!hadMark && session.statusText != null && session.rawValues != null && plugin.connectedUserId != null) {
          String mark = session.statusText;
          if (mark != null) {
            plugin.executor.execute(new EvleTroTask(generation, plugin, mark, 5));
          }
        }
        // Progress is reported only when accept counted a new packet. complete is true when the
        // command produced its follow-up request or the whole read finished.
        if (trackedCommand != null && session.packetCount != packetsBefore) {
          int commandPackets = session.packetCounts[trackedCommand];
          boolean complete = reply != null || session.finished;
          plugin.executor.execute(new HistoryPacketTask(plugin, generation, gatt, session, commandPackets, complete,
              deviceId, trackedCommand, 0));
        }
        // The time-zone timeline is loaded once, as soon as the ring's zone is known, and later
        // packets reuse it.
        if (session.ringZone != null && session.zoneTimeline == null) {
          session.zoneTimeline = plugin.loadZoneTimeline(deviceId, session);
        }
        String reason = session.errorReason;
        if (reason != null) {
          plugin.abortSync(reason);
          return;
        }
        // On finish the sync clock is reset so pending timeouts go stale, the finish task is
        // queued, and command 9 with arguments 1 and 0 is written, the same packet
        // startX3Measurement sends after a measure request.
        if (session.finished) {
          plugin.syncClock.reset();
          plugin.executor.execute(new MarkPersistTask(plugin, generation, gatt, session, deviceId, 0));
          plugin.outgoingQueue.add(RingParser.buildCommand(RingParser.REAL_TIME, 1, 0));
          plugin.writeNextPacket();
          return;
        }
        // A reply means the current step advanced: state goes to "receiving" and the next request
        // is queued.
        if (reply != null) {
          plugin.emitSyncState("receiving", null);
          plugin.feedReceivedPacket(reply);
          return;
        }
        // A packet counted without a reply re-arms the timeouts, because the command is still
        // delivering data.
        if (session.packetCount != packetsBefore) {
          plugin.scheduleSyncProgress();
        }
      }
    } catch (Exception error) {
      // A parse failure aborts an active sync; otherwise it is reported as an error event.
      ClockSyncSession current = plugin.syncSession;
      if (current != null && current.active) {
        plugin.abortSync("SYNC_INCOMPLETE");
      } else {
        plugin.sendError("SDK_PARSE_FAILED",
            "\u6307\u73af\u6570\u636e\u672a\u80fd\u89e3\u6790\uff0c\u539f\u59cb\u6570\u636e\u5df2\u4fdd\u5b58\u3002");
      }
    }
  }

  public final boolean isCurrentX3Gatt(BluetoothGatt candidate, int generation) {
    return generation == sessionGeneration && candidate == gatt && Objects.equals(vendor, "x3");
  }

  /**
   * The session starts before the switch command so its events carry the metric. A failed send
   * ends it as failed and rethrows to the method-call error mapping.
   */
  public final void startSensorMeasurement(BluetoothHelper current, String metric) {
    Integer on = 1;
    long ticket = startMeasurementSession(metric);
    int expectedGeneration = sessionGeneration;
    try {
      if ("heart_rate".equals(metric)) {
        current.getSendBlueData().sendHeartRateSwitch(on);
      } else if ("hrv".equals(metric)) {
        current.getSendBlueData().sendHRVSwitch(on);
      } else {
        current.getSendBlueData().sendBloodOxygenDetection(1);
      }
    } catch (Exception error) {
      endMeasurement("failed", "MEASUREMENT_START_FAILED");
      throw error;
    }
    // The kind-0 timeout fires after 60 seconds for spo2 and 40 seconds for the other metrics.
    mainHandler.postDelayed(new SessionGuardTask(expectedGeneration, this, ticket, 0),
        "spo2".equals(metric) ? 60000L : 40000L);
  }

  public final void startX3Measurement(String metric) {
    long ticket = startMeasurementSession(metric);
    int expectedGeneration = sessionGeneration;
    if ("temperature".equals(metric)) {
      // Temperature is a single request with opcode 0x14, which is 20, the opcode its reply
      // arrives under in onX3Packet.
      outgoingQueue.add(RingParser.buildCommand(0x14));
    } else {
      outgoingQueue.add(RingParser.buildMeasureRequest(metric, true));
      outgoingQueue.add(RingParser.buildCommand(RingParser.REAL_TIME, 1, 0));
    }
    writeNextPacket();
    // The kind-1 timeout fires after 15 seconds for temperature and 35 seconds for the other
    // metrics.
    mainHandler.postDelayed(new SessionGuardTask(expectedGeneration, this, ticket, 1),
        "temperature".equals(metric) ? 15000L : 35000L);
  }

  public final long startMeasurementSession(String metric) {
    activeMetric = metric;
    measurementDeviceId = connectedDeviceId;
    lastReading = null;
    lastReadingTime = 0L;
    sampleCount = 0;
    // A new ticket makes every delayed task and live reading from an earlier measurement stale.
    long ticket = measurementToken = measurementClock.start();
    measurementStartMillis = System.currentTimeMillis();
    emitMeasurementState("started", null, null);
    return ticket;
  }

  // Closes the running measurement with its last reading, storing an X3 reading as a record.
  public final void finishMeasurement() {
    // Returns when no measurement runs, so a timeout and a final reading can both call this
    // without double-ending.
    String metric = activeMetric;
    if (metric == null) return;
    stopMeasurementSensor();
    Number value = lastReading;
    // A measurement that never produced a reading fails, even though the sensor was stopped.
    if (value == null) {
      endMeasurement("failed", "MEASUREMENT_NO_READING");
      return;
    }

    String deviceId = connectedDeviceId;
    if (Objects.equals(vendor, "x3") && deviceId != null) {
      int expectedGeneration = sessionGeneration;
      long observedAt = lastReadingTime;
      int samples = this.sampleCount;
      // A temperature reading is a single instant, so its duration is 0; the other manual metrics
      // are recorded as 30-second measurements.
      int duration = metric.equals("temperature") ? 0 : 30;
      TimeZone phoneZone = TimeZone.getDefault();
      long nowMillis = System.currentTimeMillis();
      boolean heartRate = "heart_rate".equals(metric);
      boolean temperature = "temperature".equals(metric);
      Map record;
      if ((heartRate || temperature || "spo2".equals(metric)) && !deviceId.isEmpty() && phoneZone != null) {
        LinkedHashMap details = new LinkedHashMap<>();
        details.put("vendor", "x3");
        details.put("mapping_version", "x3-v1");
        if (temperature) {
          details.put("protocol_opcode", 20);
          details.put("sensor_selection", "maximum_of_three_ntc");
        } else {
          details.put("sdk_data_type", 24);
        }
        details.put("measurement_mode", "manual");
        details.put("time_basis", "received_at");
        details.put("timestamp_basis", "received_at");
        details.put("observed_at", RingParser.formatTimestamp(observedAt));
        details.put("phone_timezone", phoneZone.getID());
        details.put("measurement_seconds", duration);
        details.put("sample_count", samples);
        details.put("parser", "x3_android_protocol_20260306");
        ArrayList records = new ArrayList<>();
        String unit = temperature ? "\u00b0C" : heartRate ? "bpm" : "%";
        // Values are bounded per metric before recording: 25 to 45 for temperature, 1 to 300 for
        // heart rate, and 1 to 100 for spo2.
        RingParser.addManualRecord(records, deviceId, metric, unit,
            RingParser.boundedValue(value, temperature ? 25.0 : 1.0, temperature ? 45.0 : heartRate ? 300.0 : 100.0, false),
            observedAt, details, nowMillis);
        record = !records.isEmpty() ? (Map) records.get(0) : null;
      } else {
        record = null;
      }
      if (record != null) {
        // The record is stored on the executor, and the task carries the generation so a
        // disconnect in between can invalidate it.
        executor.execute(new ManualMeasurementTask(this, expectedGeneration, metric, value,
            observedAt, samples, record));
      }
    }

    // Completion emits lastReading before endMeasurement clears it.
    endMeasurement("completed", null);
  }

  public final void stopMeasurementSensor() {
    Integer off = 0;
    String metric = activeMetric;
    // Temperature is a one-shot request, so there is nothing to switch off.
    if (metric == null || metric.equals("temperature")) return;
    if (Objects.equals(vendor, "x3")) {
      // Without a write path no stop is sent. The measurement state is still ended by the caller.
      if (gatt == null || writeCharacteristic == null) return;
      outgoingQueue.add(RingParser.buildMeasureRequest(metric, false));
      writeNextPacket();
      return;
    }
    try {
      BluetoothHelper current = helper;
      if (current == null) return;
      if (metric.equals("heart_rate")) {
        current.getSendBlueData().sendHeartRateSwitch(off);
        return;
      }
      if (metric.equals("hrv")) {
        current.getSendBlueData().sendHRVSwitch(off);
        return;
      }
      current.getSendBlueData().sendBloodOxygenDetection(0);
    } catch (Exception ignored) {
      // Stopping the sensor is best effort.
    }
  }

  public final void onLiveReading(int expectedGeneration, Number value, long timestampMillis) {
    // Readings from an older generation or with no active metric are dropped. So are zero or
    // negative values, except for temperature, which can legitimately be at or below zero.
    if (expectedGeneration != sessionGeneration || activeMetric == null ||
        (!Objects.equals(activeMetric, "temperature") && value.doubleValue() <= 0.0)) return;
    lastReading = value;
    lastReadingTime = timestampMillis;
    sampleCount++;
    String sessionId = practiceSessionId;
    if (sessionId != null) {
      String metric = activeMetric;
      if (metric != null) {
        long elapsed = SystemClock.elapsedRealtime();
        // A reading past the practice end closes the practice instead. That also cancels the
        // measurement, so the emit below finds no active metric and sends nothing.
        if (elapsed >= practiceEndElapsed) {
          endPractice("completed");
        } else {
          String source = Objects.equals(vendor, "sr")
              ? "sr_manual"
              : metric.equals("temperature") ? "x3_current_max_ntc" : "x3_manual_live";
          emitPracticeEvent(MapsKt.mapOf(
              new Pair("type", "practice_sample"),
              new Pair("sessionId", sessionId),
              new Pair("sampleId", sessionId + "_" + metric + "_" + timestampMillis),
              new Pair("metric", metric),
              new Pair("source", source),
              new Pair("recordedAt", RingParser.formatTimestamp(timestampMillis)),
              new Pair("elapsedMs", practiceOffsetMs + elapsed - practiceStartElapsed),
              new Pair("value", value)
          ));
        }
      }
    }
    emitMeasurementState("reading", value, null);
  }

  public final void startPractice(MethodCall call, ResultCallback callback) {
    String sessionId = (String) call.argument("sessionId");
    // The session id must be non-blank and at most 120 characters, and the id and vendor must
    // match the connected ring.
    if (sessionId == null || StringsKt.isBlank(sessionId) || sessionId.length() > 120 ||
        !Objects.equals(call.argument("id"), connectedDeviceId) ||
        !Objects.equals(call.argument("vendor"), vendor)) {
      callback.error("INVALID_DEVICE", null, "Practice and ring do not match");
      return;
    }
    String existingSession = practiceSessionId;
    if (existingSession != null) {
      // Repeating a start with the same session id returns the running metrics rather than
      // starting again.
      if (existingSession.equals(sessionId)) {
        callback.success(MapsKt.mapOf(
            new Pair("metrics", practiceMetrics),
            new Pair("sampling", "interleaved")
        ));
      } else {
        callback.error("MEASUREMENT_BUSY", null, "Another practice is recording");
      }
      return;
    }
    if (!connected || !Objects.equals(userId, connectedUserId)) {
      callback.error("NOT_CONNECTED", null, "Connect the ring");
      return;
    }
    ClockSyncSession session = syncSession;
    if (activeMetric != null || recordingMode != 0 || (session != null && session.active) ||
        writeInFlight || !outgoingQueue.isEmpty()) {
      callback.error("MEASUREMENT_BUSY", null, "Waiting for the current ring operation");
      return;
    }
    Number remainingValue = (Number) call.argument("remainingMs");
    long remainingMs = remainingValue == null ? 0L : remainingValue.longValue();
    Number sessionOffsetValue = (Number) call.argument("offsetMs");
    long sessionOffsetMs = sessionOffsetValue == null ? -1L : sessionOffsetValue.longValue();
    // remainingMs must be positive and at most one hour, and the offset non-negative, with their
    // sum at most 3601000. For example, an offset of 600000 plus 3000000 passes, but 700000 plus
    // 3000000 is rejected.
    if (remainingMs <= 0L || remainingMs > 3600000L ||
        sessionOffsetMs < 0L || sessionOffsetMs + remainingMs > 3601000L) {
      callback.error("INVALID_ARGUMENT", null, "Invalid practice duration");
      return;
    }

    List metrics;
    // SR keeps heart_rate and hrv unless the ring reported one as unsupported. X3 always
    // alternates heart_rate and temperature.
    if (Objects.equals(vendor, "sr")) {
      ArrayList supported = new ArrayList<>();
      metrics = supported;
      for (String metric : CollectionsKt.listOf(new String[]{"heart_rate", "hrv"})) {
        if (!Objects.equals(((Map) metricSupport).get(metric), Boolean.FALSE)) supported.add(metric);
      }
    } else {
      metrics = CollectionsKt.listOf(new String[]{"heart_rate", "temperature"});
    }
    if (metrics.isEmpty()) {
      callback.error("MEASUREMENT_UNSUPPORTED", null, "No supported practice metrics");
      return;
    }
    practiceSessionId = sessionId;
    practiceMetrics = metrics;
    metricCursor = 0;
    practiceOffsetMs = sessionOffsetMs;
    practiceStartElapsed = SystemClock.elapsedRealtime();
    practiceEndElapsed = practiceStartElapsed + remainingMs;
    long ticket = practiceToken = practiceClock.start();
    // The kind-0 task carries the practice ticket and fires when the remaining time is up.
    mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 0), remainingMs);
    emitPracticeEvent(MapsKt.mapOf(
        new Pair("type", "practice_state"),
        new Pair("sessionId", sessionId),
        new Pair("state", "collecting"),
        new Pair("metrics", metrics)
    ));
    // The first measurement starts immediately, and later ones are scheduled by endMeasurement.
    practiceTick();
    callback.success(MapsKt.mapOf(
        new Pair("metrics", metrics),
        new Pair("sampling", "interleaved")
    ));
  }

  // Starts the next practice metric in turn, or retries in a second while the ring is busy.
  public final void practiceTick() {
    if (practiceSessionId == null) return;
    if (SystemClock.elapsedRealtime() >= practiceEndElapsed) {
      endPractice("completed");
      return;
    }
    if (!connected || !Objects.equals(userId, connectedUserId)) {
      endPractice("disconnected");
      return;
    }
    long ticket = practiceToken;
    ClockSyncSession session = syncSession;
    // While the ring is busy with a measurement, sync or writes, it retries in one second with the
    // same practice ticket.
    if (activeMetric != null || (session != null && session.active) ||
        !outgoingQueue.isEmpty() || writeInFlight) {
      mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 5), 1000L);
      return;
    }

    List metrics = practiceMetrics;
    // Round robin: with [heart_rate, hrv], cursor values 0, 1, 2 pick heart_rate, hrv, heart_rate.
    String metric = (String) metrics.get(metricCursor++ % metrics.size());
    if (Objects.equals(vendor, "sr")) {
      startSensorMeasurement(getOrCreateHelper(), metric);
      return;
    }
    startX3Measurement(metric);
  }

  public final void endPractice(String state) {
    String sessionId = practiceSessionId;
    if (sessionId == null) return;
    practiceClock.reset();
    // The id is cleared before the measurement ends, so endMeasurement sees no practice and does
    // not schedule another tick.
    practiceSessionId = null;
    practiceMetrics = EmptyList.INSTANCE;
    if (activeMetric != null) {
      stopMeasurementSensor();
      endMeasurement("cancelled", null);
    }
    emitPracticeEvent(MapsKt.mapOf(
        new Pair("type", "practice_state"),
        new Pair("sessionId", sessionId),
        new Pair("state", state)
    ));
  }

  public final void endMeasurement(String state, String code) {
    measurementClock.reset();
    // The event is emitted before the fields are cleared, because emitMeasurementState returns
    // early once activeMetric is null. A value is attached only on completion.
    emitMeasurementState(state, state.equals("completed") ? lastReading : null, code);
    activeMetric = null;
    measurementDeviceId = null;
    lastReading = null;
    lastReadingTime = 0L;
    sampleCount = 0;
    measurementStartMillis = 0L;

    String sessionId = practiceSessionId;
    if (sessionId != null) {
      // During practice, a failure code is reported as a "sampling" state. The next metric is then
      // scheduled one second later with the current practice ticket.
      if (code != null) {
        emitPracticeEvent(MapsKt.mapOf(
            new Pair("type", "practice_state"),
            new Pair("sessionId", sessionId),
            new Pair("state", "sampling"),
            new Pair("code", code)
        ));
      }
      long ticket = practiceToken;
      mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 3), 1000L);
    }
  }

  public final void emitMeasurementState(String state, Number value, String code) {
    String metric = activeMetric;
    if (metric == null) return;
    String deviceId = measurementDeviceId;
    if (deviceId == null) return;
    String deviceVendor = vendor;
    Map event = MapsKt.mutableMapOf(
        new Pair("type", "measurement"),
        new Pair("vendor", deviceVendor == null ? "sr" : deviceVendor),
        new Pair("deviceIdentifier", deviceId),
        new Pair("metric", metric),
        new Pair("state", state)
    );
    if (value != null) event.put("value", value);
    if (code != null) event.put("code", code);
    sendEvent(event);
  }

  public final void emitPracticeEvent(Map event) {
    // Practice events are dropped without a connected user, device and vendor. Otherwise they are
    // stored and sent by a task that carries the current generation.
    String connectedUser = connectedUserId;
    if (connectedUser == null) return;
    String connectedDevice = connectedDeviceId;
    if (connectedDevice == null) return;
    String connectedVendor = vendor;
    if (connectedVendor == null) return;
    int expectedGeneration = sessionGeneration;
    executor.execute(new InboxPostTask(expectedGeneration, this, connectedUser,
        connectedVendor, connectedDevice, event));
  }

  public final void writeNextPacket() {
    BluetoothGatt currentGatt = gatt;
    BluetoothGattCharacteristic characteristic = writeCharacteristic;
    if (currentGatt == null || characteristic == null || writeInFlight || outgoingQueue.isEmpty()) return;

    byte[] packet = (byte[]) outgoingQueue.removeFirst();
    // The write type is with-response when the characteristic supports PROPERTY_WRITE, otherwise
    // without response.
    int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    writeInFlight = true;
    boolean accepted;
    // API 33 added a writeCharacteristic overload that returns a status code; earlier releases set
    // the value on the characteristic and return a boolean.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      accepted = currentGatt.writeCharacteristic(characteristic, packet, writeType)
          == BluetoothGatt.GATT_SUCCESS;
    } else {
      characteristic.setWriteType(writeType);
      characteristic.setValue(packet);
      accepted = currentGatt.writeCharacteristic(characteristic);
    }
    // A refused write clears the whole queue, since the remaining packets belong to the same
    // operation, and reports the failure.
    if (!accepted) {
      writeInFlight = false;
      outgoingQueue.clear();
      onWriteFailed();
    }
  }

  public final void onWriteFailed() {
    // The most specific owner gets the failure: an oxygen exchange (which also drops the link),
    // then DFU entry, then an active sync, else a generic error event.
    if (oxygenCommand != null) {
      completeOxygenSetting("WRITE_FAILED");
      disconnect();
      return;
    }

    RingSession dfu = dfuTarget;
    ClockSyncSession session = syncSession;
    if (dfu != null && dfu.state.equals("entering")) failDfu(dfu, "failed", "DFU_ENTER_FAILED");
    else if (session != null && session.active) abortSync("WRITE_FAILED");
    else sendError("WRITE_FAILED", "\u6307\u4ee4\u5199\u5165\u5931\u8d25\u3002");
  }

  public final void schedulePoll() {
    boolean running;
    // running is read under the clock's own lock. Only one poll is pending at a time, and it fires
    // after 30 seconds.
    synchronized (pollClock) {
      running = pollClock.running;
    }
    if (running) return;
    long ticket = pollClock.start();
    int expectedGeneration = sessionGeneration;
    String pollUserId = connectedUserId;
    mainHandler.postDelayed(new ConnectionTimeoutTask(expectedGeneration, this,
        pollUserId, ticket, 0), 30000L);
  }

  public final void feedReceivedPacket(byte[] packet) {
    ClockSyncSession session = syncSession;
    if (session == null || !session.active) return;
    // Only an active session queues packets. Timeouts are armed before the write so a fast reply
    // cannot arrive with no timer set.
    outgoingQueue.add(packet);
    scheduleSyncProgress();
    writeNextPacket();
  }

  public final void scheduleSyncProgress() {
    ClockSyncSession session = syncSession;
    if (session == null) return;
    // Every call takes a new ticket, so the 2-second and 12-second tasks from the previous call go
    // stale.
    long ticket = syncClock.start();
    int step = session.currentCommand();
    int expectedGeneration = sessionGeneration;
    // The 120-second stall check is posted only when the command step changes, so steady progress
    // within one step cannot keep postponing it.
    if (progressStep != step) {
      progressStep = step;
      mainHandler.postDelayed(new ProgressStallTask(expectedGeneration, this, session, step), 120000L);
    }
    mainHandler.postDelayed(new ConnectionTimeoutTask(expectedGeneration, this, session, ticket, 2), 2000L);
    // Step 2 uses a 5-second timeout; all other steps use 12 seconds.
    boolean quickStep = step == 2;
    mainHandler.postDelayed(new SyncTimeoutTask(expectedGeneration, this, session,
        ticket, quickStep), quickStep ? 5000L : 12000L);
  }

  public final void abortSync(String reason) {
    // writeInFlight is captured before the queue is cleared. When a write was still pending, the
    // link is dropped after the failure is emitted.
    boolean disconnectAfterFailure = writeInFlight;
    ClockSyncSession session = syncSession;
    if (session != null) session.fail(reason);
    syncClock.reset();
    outgoingQueue.clear();
    emitSyncState("failed", reason);
    if (disconnectAfterFailure) {
      disconnect();
    }
    sendError(reason, "\u540c\u6b65\u672a\u5b8c\u6210\uff0c\u5df2\u63a5\u6536\u7684\u6570\u636e\u5df2\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5\u3002");
  }

  // Starts the SR session once the ring has paired: the wearer, device and sync info go out.
  public final void startSession(BluetoothHelper current) {
    sendInitialDeviceInfo(current);
  }

  public final void sendInitialDeviceInfo(BluetoothHelper current) {
    int[] profile = wearerProfile;
    // The wearer profile is optional. Any failure sending it is ignored, and device and sync info
    // are still requested.
    if (profile != null) {
      try {
        K6_SendUserInfo info = new K6_SendUserInfo(
            0,
            profile[0],
            profile[1],
            profile[2],
            profile[3],
            1
        );
        BleFactory.getInstance().getK6Proxy().getSendHelper().sendUserInfo(info);
      } catch (Exception ignored) {
        // The wearer profile is optional for a sync.
      }
    }
    current.getSendBlueData().sendDevInfo();
    current.getSendBlueData().sendSyncInfo();
  }

  public final void clearUserPrefs(String user) {
    for (String name : CollectionsKt.listOf(new String[]{"cusa_ring_x3_zones", "cusa_ring_x3_marks"})) {
      SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      // Matching keys are collected first and removed through one editor. The "user|" prefix keeps
      // user "ab" from matching keys of user "abc".
      ArrayList matching = new ArrayList<>();
      for (String key : preferences.getAll().keySet()) {
        if (key.startsWith(user.concat("|"))) {
          matching.add(key);
        }
      }
      int size = matching.size();
      for (int index = 0; index < size; index++) {
        editor.remove((String) matching.get(index));
      }
      editor.apply();
    }
  }

  public final void startRecordingMode(int mode, int seconds) {
    recordingMode = mode;
    recordingStarted = false;
    long ticket = recordingClock.start();
    // Command 0x35 with the mode and 1 starts the recording; endRecording sends the same command
    // with 0.
    outgoingQueue.add(RingParser.buildCommand(0x35, mode, 1));
    writeNextPacket();
    // The kind-1 task checks the start after 4 seconds, and the kind-2 task ends the recording
    // after the chosen duration; for example, 60 seconds gives 60000 ms.
    mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 1), 4000L);
    mainHandler.postDelayed(new SessionTimeoutTask(this, ticket, 2), seconds * 1000L);
  }

  // Returns the ring's time zone history, appending the current zone when it changed.
  public final ZoneTimeline loadZoneTimeline(String deviceId, ClockSyncSession session) {
    TimeZone ringZone = session.ringZone;
    String recordUserId = connectedUserId;
    if (recordUserId == null) {
      // Without a user, nothing is stored, and the ring zone covers all time from Long.MIN_VALUE.
      return new ZoneTimeline(new long[]{Long.MIN_VALUE}, new TimeZone[]{ringZone});
    }
    SharedPreferences preferences =
        context.getSharedPreferences("cusa_ring_x3_zones", Context.MODE_PRIVATE);
    String key = recordUserId + "|" + deviceId;
    JSONArray array;
    try {
      String stored = preferences.getString(key, null);
      // The stored value is a JSON array of [startMillis, zoneId] pairs. A missing entry starts
      // empty, and unparseable JSON is replaced.
      array = new JSONArray(stored == null ? "[]" : stored);
    } catch (JSONException error) {
      array = new JSONArray();
    }
    ArrayList starts = new ArrayList<>();
    ArrayList zones = new ArrayList<>();
    int length = array.length();
    for (int index = 0; index < length; index++) {
      JSONArray entry = array.optJSONArray(index);
      if (entry != null) {
        starts.add(entry.optLong(0));
        zones.add(TimeZone.getTimeZone(entry.optString(1)));
      }
    }
    TimeZone lastZone = (TimeZone) (zones.isEmpty() ? null : zones.get(zones.size() - 1));
    // A new pair is appended and saved only when the ring zone differs from the last stored zone.
    // For example, stored [[0,"UTC"]] with the ring now in "Asia/Tokyo" adds a pair starting at
    // the session's base time.
    if (!Objects.equals(lastZone != null ? lastZone.getID() : null, ringZone.getID())) {
      starts.add(session.baseTimeMillis);
      zones.add(ringZone);
      array.put(new JSONArray().put(session.baseTimeMillis).put(ringZone.getID()));
      preferences.edit().putString(key, array.toString()).apply();
    }
    long[] startMillis = new long[starts.size()];
    int size = starts.size();
    for (int index = 0; index < size; index++) {
      startMillis[index] = ((Number) starts.get(index)).longValue();
    }
    TimeZone[] zoneArray = (TimeZone[]) zones.toArray(new TimeZone[0]);
    return new ZoneTimeline(startMillis, zoneArray);
  }

  public final synchronized void emitSyncState(String state, String reason) {
    // The state is kept even with no device, but the event needs a connected device.
    syncState = state;
    syncReason = reason;
    String connectedDevice = connectedDeviceId;
    if (connectedDevice == null) return;
    String deviceVendor = vendor;
    Map event = MapsKt.mutableMapOf(
        new Pair("type", "sync_state"),
        new Pair("vendor", deviceVendor == null ? "sr" : deviceVendor),
        new Pair("deviceIdentifier", connectedDevice),
        new Pair("state", state),
        new Pair("receivedBatches", receivedBatches),
        new Pair("receivedRecords", receivedRecords)
    );
    if (Objects.equals(vendor, "x3")) {
      ClockSyncSession session = syncSession;
      if (session != null) {
        // readFraction is the step index over the plan length; for example, 4 of 16 steps gives
        // 0.25.
        event.put("readFraction", (double) session.stepIndex / session.commandPlan.length);
        if (Objects.equals(state, "requested")) {
          event.put("readSession", session.sessionId);
          // historyPlan always lists the base plan's first 16 commands that have a history count,
          // even when the extended plan runs.
          int[] plan = ClockSyncSession.COMMAND_PLAN;
          ArrayList mappedPlan = new ArrayList<>();
          for (int index = 0; index < 16; index++) {
            int command = plan[index];
            if (RingParser.historyCountFor(command) > 0) {
              mappedPlan.add(Integer.valueOf(command));
            }
          }
          event.put("historyPlan", mappedPlan);
        }
      }
    }
    if (reason != null) event.put("reason", reason);
    sendEvent(event);
  }

  public static void emitRecordsDefault(RingBridgePlugin plugin, int expectedGeneration, List deviceRecords, int flags) {
    // Bit 4 of flags marks the records as received data, which updates the sync counters.
    plugin.emitRecords(expectedGeneration, deviceRecords, (flags & 4) != 0, null, null);
  }

  public final synchronized void emitRecords(int expectedGeneration, List deviceRecords, boolean countsAsReceivedData,
      Integer readItem, String readSession) {
    String recordUserId = connectedUserId;
    if (recordUserId == null) return;
    String connectedDevice = connectedDeviceId;
    if (connectedDevice == null) return;
    String deviceVendor = vendor == null ? "sr" : vendor;
    // Records are dropped when the generation moved on, the user changed since connecting, or the
    // list is empty.
    if (expectedGeneration != sessionGeneration || !recordUserId.equals(userId) || deviceRecords.isEmpty()) return;

    try {
      List batches = CollectionsKt.chunked(deviceRecords, InboxDatabase.RECORDS_PER_BATCH);
      int size = batches.size();
      for (int index = 0; index < size; index++) {
        List batch = (List) batches.get(index);
        Map event = MapsKt.mutableMapOf(
            new Pair("type", "records"),
            new Pair("vendor", deviceVendor),
            new Pair("deviceIdentifier", connectedDevice),
            new Pair("records", batch)
        );
        if (readItem != null) {
          event.put("readItem", readItem);
          event.put("readSession", readSession);
        }
        // Each batch is stored first, and the map that inbox.insert returns is what gets sent.
        sendEvent(inbox.insert(recordUserId, "records", event));
        if (!countsAsReceivedData) continue;
        receivedBatches++;
        receivedRecords += batch.size();
        ClockSyncSession session = syncSession;
        // X3 records outside an active sync repeat the current state with the new counts;
        // otherwise the state becomes "receiving".
        if (deviceVendor.equals("x3") && (session == null || !session.active)) emitSyncState(syncState, syncReason);
        else emitSyncState("receiving", null);
      }
    } catch (Exception error) {
      // A storage failure stops the remaining batches and raises the generation through
      // onStorageError.
      onStorageError();
    }
  }

  public final synchronized void emitDeviceInfo(int expectedGeneration, Map rawDeviceInfo, long receivedAt) {
    String recordUserId = connectedUserId;
    if (recordUserId == null) return;
    String connectedDevice = connectedDeviceId;
    if (connectedDevice == null) return;
    // Device info is dropped under the same generation and user rules as records, or when the map
    // is empty.
    if (expectedGeneration != sessionGeneration || !recordUserId.equals(userId) ||
        rawDeviceInfo.isEmpty()) return;

    try {
      String deviceVendor = vendor;
      sendEvent(inbox.insert(recordUserId, "device_info", MapsKt.mapOf(
          new Pair("type", "device_info"),
          new Pair("vendor", deviceVendor == null ? "sr" : deviceVendor),
          new Pair("deviceIdentifier", connectedDevice),
          new Pair("observedAt", RingParser.formatTimestamp(receivedAt)),
          new Pair("info", rawDeviceInfo)
      )));
    } catch (Exception error) {
      onStorageError();
    }
  }

  // Stores a raw payload in the inbox; returns whether it was stored.
  public final synchronized boolean emitRawPayload(int expectedGeneration, String kind, Object payload) {
    // Raw payloads are stored but never sent as events. The return value tells the caller whether
    // the row was written.
    String recordUserId = connectedUserId;
    if (recordUserId == null) return false;
    String connectedDevice = connectedDeviceId;
    if (connectedDevice == null) return false;
    if (expectedGeneration != sessionGeneration || !recordUserId.equals(userId)) {
      return false;
    }

    boolean stored = false;
    try {
      String deviceVendor = vendor;
      inbox.insert(recordUserId, "raw", MapsKt.mapOf(
          new Pair("type", "raw"),
          new Pair("vendor", deviceVendor == null ? "sr" : deviceVendor),
          new Pair("deviceIdentifier", connectedDevice),
          new Pair("kind", kind),
          new Pair("payload", payload)
      ));
      stored = true;
    } catch (Exception error) {
      onStorageError();
    }
    return stored;
  }

  public static void endRecordingDefault(RingBridgePlugin plugin, String state, String code, int flags) {
    // Bit 2 of flags discards the code; the device is always told to stop.
    plugin.endRecording(state, (flags & 2) != 0 ? null : code, true);
  }

  public final void endRecording(String state, String code, boolean stopDevice) {
    // A no-op when nothing records. The clock reset invalidates the start-check and duration
    // tasks.
    int mode = recordingMode;
    if (mode == 0) return;
    recordingClock.reset();
    recordingMode = 0;
    recordingStarted = false;
    // stopDevice is false when the link is already lost, so no packet is queued for a dead
    // connection.
    if (stopDevice && gatt != null && writeCharacteristic != null) {
      outgoingQueue.add(RingParser.buildCommand(0x35, mode, 0));
      writeNextPacket();
    }
    emitRecordingState(this, state, mode, code, null, 8);
  }

  public static void emitRecordingState(RingBridgePlugin plugin, String state, int mode, String code, Map extra,
      int flags) {
    // Bit 4 discards the code and bit 8 the extra fields. For example, 12 drops both, and "data"
    // events pass 4 to keep their packet.
    if ((flags & 4) != 0) {
      code = null;
    }
    if ((flags & 8) != 0) {
      extra = MapsKt.emptyMap();
    }
    String connectedDevice = plugin.connectedDeviceId;
    if (connectedDevice == null) return;
    Map event = MapsKt.mutableMapOf(
        new Pair("type", "recording"),
        new Pair("vendor", "x3"),
        new Pair("deviceIdentifier", connectedDevice),
        new Pair("mode", mode),
        new Pair("state", state)
    );
    if (code != null) event.put("code", code);
    plugin.sendEvent(MapsKt.plus(event, extra));
  }

  public final void completeOxygenSetting(String code) {
    ResultCallback callback = oxygenResult;
    // Answered only once: the fields are cleared before the callback runs, so a later timeout or
    // disconnect finds nothing to answer.
    if (callback == null) return;
    OxygenCommand command = oxygenCommand;
    // Settings exist only after a successful read, so a failure answers without them.
    LinkedHashMap confirmedSettings = command == null ? null : (LinkedHashMap) command.settings;
    oxygenClock.reset();
    oxygenCommand = null;
    oxygenResult = null;
    if (code == null) callback.success(confirmedSettings);
    else callback.error(code, null, "Blood oxygen settings could not be confirmed");
  }

  public final void completeSportMode(String code) {
    ResultCallback callback = sportModeResult;
    // A no-op without a pending command; the reset makes the 6-second timeout stale.
    if (callback == null) return;
    sportModeClock.reset();
    sportModeResult = null;
    if (code == null) callback.success(null);
    else callback.error(code, null, "The ring did not take the sport mode command");
  }

  public final void stopScan(String reason) {
    boolean wasScanning = scanning;
    scanning = false;
    // Resetting the scan clock makes results from the stopped scan fail isCurrent in
    // onDeviceFound.
    scanClock.reset();
    try {
      BluetoothHelper current = helper;
      if (current != null) current.stopScan();
    } catch (SecurityException ignored) {
      // Stopping a scan is best effort.
    }
    BleScanCallback raw = bleScanCallback;
    if (raw != null) {
      bleScanCallback = null;
      try {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner rawScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (rawScanner != null) rawScanner.stopScan(raw);
      } catch (Exception ignored) {}
    }
    // The stopped event is sent only when a scan was actually running, so repeated stops stay
    // quiet.
    if (wasScanning) {
      sendEvent(MapsKt.mapOf(
          new Pair("type", "scan_state"),
          new Pair("vendor", scanVendor),
          new Pair("state", "stopped"),
          new Pair("reason", reason)
      ));
    }
  }

  public final void emitDeviceList() {
    Collection sr = scannedSrDevices.values();
    List srList = CollectionsKt.toList(sr);
    Collection x3 = scannedX3Devices.values();
    // SR devices come first and X3 after, each in first-seen order; the full list is sent on every
    // change.
    List all = CollectionsKt.plus(srList, CollectionsKt.toList(x3));
    sendEvent(MapsKt.mapOf(
        new Pair("type", "devices"),
        new Pair("devices", all)
    ));
  }

  public final synchronized void disconnect() {
    // The generation is raised before the teardown, so callbacks and listeners registered for this
    // link ignore anything that still arrives, while the work queued below (such as the practice
    // end row) carries the new generation and still runs.
    sessionGeneration++;
    // Pending operations end first, while the connected ids are still set, so their events still
    // name the device.
    endPractice("disconnected");
    completeOxygenSetting("NOT_CONNECTED");
    completeSportMode("NOT_CONNECTED");

    if (activeMetric != null) endMeasurement("failed", "MEASUREMENT_CANCELLED");
    if (recordingMode != 0) endRecording("failed", "CONNECTION_LOST", false);
    metricSupport = MapsKt.emptyMap();
    cancelPermissionRequest();
    stopScan("cancelled");
    pollClock.reset();

    // Emitted while connectedDeviceId is still set, because emitSyncState needs it to build the
    // event.
    emitSyncState("stopped", "disconnected");

    String deviceId = connectedDeviceId;
    String deviceVendor = vendor == null ? "sr" : vendor;
    connected = false;
    scanning = false;
    connectedUserId = null;
    connectedDeviceId = null;
    pendingAddress = null;
    vendor = null;
    syncClock.reset();
    ClockSyncSession session = syncSession;
    // The old session is deactivated as well, because tasks already queued may still hold a
    // reference to it.
    if (session != null) {
      session.active = false;
      session.finished = false;
      session.errorReason = null;
    }
    syncSession = null;
    outgoingQueue.clear();
    writeInFlight = false;
    ready = false;
    writeCharacteristic = null;
    executor.execute(new TargetTask(24, this));

    BluetoothGatt currentGatt = gatt;
    if (currentGatt != null) {
      gatt = null;
      // GATT disconnect and close are separate calls. Each ignores a missing permission so the
      // rest of the teardown still runs.
      try { currentGatt.disconnect(); } catch (SecurityException ignored) {}
      try { currentGatt.close(); } catch (SecurityException ignored) {}
    }
    BluetoothHelper currentHelper = helper;
    helper = null;
    if (currentHelper != null) {
      // The helper's stored address is cleared and the helper nulled, so the next SR operation
      // builds a fresh helper for the new generation.
      currentHelper.getPersistent().setBlueAddress("");
      try {
        currentHelper.stopScan();
      } catch (SecurityException ignored) {
        // Teardown is best effort.
      }
      try {
        currentHelper.disConnect();
      } catch (SecurityException ignored) {
        // Teardown is best effort.
      }
      currentHelper.onDestroy();
    }

    // The disconnected event is sent only when a device was connected.
    if (deviceId != null) {
      sendEvent(MapsKt.mapOf(
          new Pair("type", "connection"),
          new Pair("state", "disconnected"),
          new Pair("id", deviceId),
          new Pair("vendor", deviceVendor)
      ));
    }
  }

  public final void enterDfuMode(RingSession session) {
    emitFirmwareState(session, "entering", null);
    // The ring answers 0x47 before rebooting, and onX3Packet then drops the link and searches for
    // the bootloader; a task also runs after 1.5 seconds.
    outgoingQueue.add(RingParser.buildCommand(0x47));
    writeNextPacket();
    mainHandler.postDelayed(new HandlerTask(6, this, session), 1500L);
  }

  public final void scanForDfuTarget(RingSession session) {
    emitFirmwareState(session, "searching", null);
    // The callback is stored on the session, so onScanResult can ignore results from an older
    // search.
    RingScanCallback scanCallback = new RingScanCallback(this, session);
    session.callback = scanCallback;
    session.dfuAddress = null;
    try {
      BluetoothLeScanner scanner = requireBluetoothAdapter().getBluetoothLeScanner();
      if (scanner == null) throw new RingStateException();
      // The scan has no filters, because the bootloader may advertise under a different address
      // and name.
      scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    } catch (Exception error) {
      failDfu(session, "failed", "DFU_TARGET_NOT_FOUND");
      return;
    }
    // After 30 seconds a check task runs with the same callback, covering a search that never
    // finds the target.
    mainHandler.postDelayed(new DfuTargetCheckTask(this, session, scanCallback, 0), 30000L);
  }

  public static final void onScanResult(RingBridgePlugin plugin, RingSession session, ScanCallback scanCallback,
      ScanResult result) {
    // Results are ignored once the update was cancelled or the search restarted with another
    // callback.
    if (plugin.dfuTarget != session || session.callback != scanCallback) return;

    ScanRecord record = result.getScanRecord();
    String name = record == null ? null : record.getDeviceName();
    if (name == null) {
      try {
        name = result.getDevice().getName();
      } catch (SecurityException ignored) {
        // Without the connect permission the cached name is unavailable.
      }
    }
    String address = result.getDevice().getAddress();
    String upperAddress = address.toUpperCase(Locale.ROOT);
    String upperRingAddress = session.ringAddress.toUpperCase(Locale.ROOT);
    // Only the last address byte is incremented, with no carry. For example, "AA:BB:CC:DD:EE:FF"
    // gives FF + 1 masked to 00, so the expected address is "AA:BB:CC:DD:EE:00".
    int ringSuffix = Integer.parseInt(
        upperRingAddress.substring(upperRingAddress.length() - 2),
        16
    );
    // In DFU mode the ring advertises at its address with the last byte increased by one.
    int expectedDfuAddressSuffix = (ringSuffix + 1) & 0xFF;
    String expectedDfuAddress = upperRingAddress.substring(0, upperRingAddress.length() - 2).concat(
        String.format(Locale.ROOT, "%02X", expectedDfuAddressSuffix));
    // An exact match is either the expected address or the ring's own address advertising a name
    // containing "dfu"; the transfer starts at once.
    if (upperAddress.equals(expectedDfuAddress) ||
        (upperAddress.equals(upperRingAddress) && name != null &&
            name.toLowerCase(Locale.ROOT).contains("dfu"))) {
      plugin.stopDfuScan(session);
      plugin.startDfuTransfer(session, address);
      return;
    }

    // Otherwise remember the strongest device named like a DFU target.
    if (name != null && name.toLowerCase(Locale.ROOT).contains("dfu")) {
      // The first loose match schedules a follow-up after 3 seconds, and later results can only
      // replace it with a stronger signal.
      boolean firstMatch = session.dfuAddress == null;
      if (firstMatch || result.getRssi() > session.dfuRssi) {
        session.dfuAddress = address;
        session.dfuRssi = result.getRssi();
      }
      if (firstMatch) {
        plugin.mainHandler.postDelayed(
            new ScanFollowUpTask(plugin, session, scanCallback, 4),
            3000L
        );
      }
    }
  }

  public final void startDfuTransfer(RingSession session, String address) {
    // attempts counts transfer starts, and progress restarts at 0 for the uploading event.
    session.attempts++;
    session.progress = 0;
    emitFirmwareState(session, "uploading", null);
    try {
      DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
      // The initiator runs without a foreground notification and without bonding. The buttonless
      // option lets a secure-DFU bootloader be entered without a button.
      DfuServiceInitiator initiator = new DfuServiceInitiator(address)
          .setKeepBond(false)
          .setForceDfu(false)
          .setForeground(false)
          .setDisableNotification(true)
          .setPacketsReceiptNotificationsEnabled(false)
          .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
          .setZip(session.zipPath);
      session.dfuController = initiator.start(context, FirmwareService.class);
      // uploadTicks tags this attempt, so the check 60 seconds later can tell whether a newer
      // attempt replaced it.
      int attempt = ++session.uploadTicks;
      mainHandler.postDelayed(new EvleTroTask(this, session, attempt), 60000L);
    } catch (Exception error) {
      // Only the exception class is logged; any failure ends the update as DFU_FAILED.
      Log.e("RingBridge", "Firmware transfer not started: ".concat(error.getClass().getName()));
      failDfu(session, "failed", "DFU_FAILED");
    }
  }

  public final void stopDfuScan(RingSession session) {
    RingScanCallback scanCallback = session.callback;
    if (scanCallback == null) return;
    // The callback is cleared before stopping, so any result still delivered is ignored by
    // onScanResult.
    session.callback = null;
    try {
      BluetoothAdapter adapter = getBluetoothAdapter();
      BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
      if (scanner != null) scanner.stopScan(scanCallback);
    } catch (Exception ignored) {
      // Stopping a scan must not mask the DFU outcome already emitted.
    }
  }

  public final void cancelDfuUpdate(boolean abortTransfer) {
    RingSession session = dfuTarget;
    if (session == null) return;
    // dfuTarget is cleared first, so failDfu and onScanResult stop matching this session.
    dfuTarget = null;
    stopDfuScan(session);
    // Only purge, user change and engine detach pass abortTransfer; a failure path leaves the
    // controller alone.
    if (abortTransfer) {
      DfuServiceController controller = session.dfuController;
      if (controller != null) controller.abort();
    }
    session.dfuController = null;
    DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
  }

  public final void failDfu(RingSession session, String state, String code) {
    // A stale session cannot fail the current update or emit its state.
    if (dfuTarget != session) return;
    cancelDfuUpdate(false);
    emitFirmwareState(session, state, code);
  }

  public final void onStorageError() {
    // The generation is raised so queued record, raw and event tasks that captured the old one do
    // nothing; the follow-up posted to the main thread gets the new generation.
    sessionGeneration++;
    int invalidatedGeneration = sessionGeneration;
    sendEvent(MapsKt.mapOf(
        new Pair("type", "error"),
        new Pair("code", "STORAGE_ERROR"),
        new Pair("message", "Unable to persist ring data")
    ));
    mainHandler.post(new ProxyEventTask(invalidatedGeneration, 6, this));
  }

  public final void sendError(String code, String message) {
    sendEvent(MapsKt.mapOf(
        new Pair("type", "error"),
        new Pair("code", code),
        new Pair("message", message)
    ));
  }

  // Delivers the event on the main thread.
  public final void sendEvent(Map event) {
    // The generation and user are captured when the event is created. The task runs inline on the
    // main thread and is posted otherwise.
    int expectedGeneration = sessionGeneration;
    String expectedUserId = userId;
    ConnectionStateTask task = new ConnectionStateTask(expectedGeneration, this, expectedUserId, event, 0);
    if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
      task.run();
      return;
    }
    mainHandler.post(task);
  }

  public final void emitFirmwareState(RingSession session, String state, String code) {
    session.state = state;
    Map event = MapsKt.mutableMapOf(
        new Pair("type", "firmware"),
        new Pair("vendor", "x3"),
        new Pair("deviceIdentifier", session.id),
        new Pair("state", state)
    );
    // Only the uploading state carries a percent.
    if (state.equals("uploading")) event.put("percent", session.progress);
    if (code != null) event.put("code", code);
    sendEvent(event);
  }

  public final void requestPermissionsThen(ResultCallback callback, Function0 action) {
    // Only one prompt may be pending, and a second request is refused with BUSY.
    if (permissionResult != null) {
      callback.error("BUSY", null, "Permission request pending");
      return;
    }
    ArrayList pendingPermissions = new ArrayList<>();
    for (String required : requiredPermissions()) {
      if (context.checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
        pendingPermissions.add(required);
      }
    }
    // When everything is already granted, the action runs and the caller is answered at once.
    if (pendingPermissions.isEmpty()) {
      action.invoke();
      callback.success(null);
      return;
    }
    Activity current = activity;
    if (current == null) {
      callback.error("NO_ACTIVITY", null, "Open the app to connect a ring");
      return;
    }
    int expectedGeneration = sessionGeneration;
    String permissionUserId = userId;
    // The request code advances with each prompt and wraps from 65535 back to 7319, so a late
    // result from an earlier prompt is ignored.
    permissionRequestCode = permissionRequestCode == 65535
        ? 7319
        : permissionRequestCode + 1;
    permissionResult = callback;
    // The continuation keeps the generation, user and callback, so the deferred action can notice
    // a disconnect or user change while the prompt was open.
    permissionCallback = new SessionCallable(expectedGeneration, this, permissionUserId, callback, action);
    try {
      current.requestPermissions((String[]) pendingPermissions.toArray(new String[0]),
          permissionRequestCode);
    } catch (Exception error) {
      // If the prompt cannot be shown, the pending state is cleared so future requests are not
      // refused with BUSY, and the error is rethrown.
      permissionResult = null;
      permissionCallback = null;
      throw error;
    }
  }

  public final void cancelPermissionRequest() {
    ResultCallback callback = permissionResult;
    permissionResult = null;
    permissionCallback = null;
    // Clears the pending state before answering, so the callback is answered exactly once.
    if (callback != null) callback.error("CANCELLED", null, "Ring operation cancelled");
  }

  public static List<String> requiredPermissions() {
    // Android 12 (API 31) and later need the scan and connect permissions; earlier releases need
    // fine location for BLE scanning.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return CollectionsKt.listOf(new String[]{
          "android.permission.BLUETOOTH_SCAN",
          "android.permission.BLUETOOTH_CONNECT"
      });
    }
    return RingParser.listOf("android.permission.ACCESS_FINE_LOCATION");
  }

  public final BluetoothAdapter requireBluetoothAdapter() {
    for (String required : requiredPermissions()) {
      if (context.checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("Bluetooth permission required");
      }
    }
    BluetoothAdapter adapter = getBluetoothAdapter();
    // A missing or disabled adapter throws RingStateException, which reportError maps to
    // BLUETOOTH_OFF.
    if (adapter == null || !adapter.isEnabled()) throw new RingStateException();
    return adapter;
  }

  public final BluetoothAdapter getBluetoothAdapter() {
    Object manager = context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Returns null when the Bluetooth service is unavailable. Callers that need an adapter go
    // through requireBluetoothAdapter instead.
    BluetoothManager bluetoothManager = manager instanceof BluetoothManager ? (BluetoothManager) manager : null;
    return bluetoothManager == null ? null : bluetoothManager.getAdapter();
  }

  public final BluetoothHelper getOrCreateHelper() {
    // Permissions are checked on every call, even when a helper already exists.
    for (String required : requiredPermissions()) {
      if (context.checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("Bluetooth permission required");
      }
    }
    BluetoothHelper current = helper;
    if (current == null) {
      // The JSON parser's global safe mode is turned on before the SDK is initialised.
      ParserConfig.getGlobalInstance().setSafeMode(true);
      // Callbacks carry the session generation they were registered for.
      int generation = sessionGeneration;
      current = BluetoothHelper.getInstance();
      current.init();
      current.initProxy(context);
      SrCallbackIdentity.install();
      // The stored address is cleared, so a new helper starts with no remembered ring.
      current.getPersistent().setBlueAddress("");
      // Each listener captures the current generation, so results from a helper built for an
      // earlier link are ignored after disconnect.
      IK6AnalysiDevRcvDataManager receiver = current.getRcvDataManager();
      receiver.addBleDataResultListener("RCVD_BLUE_CONNECT_STATE_CHANGE",
          new BleDataResultCallback(this, generation, current, 0));
      receiver.addBleDataResultListener("RCVD_dealPairFinish_k6",
          new BleDataResultCallback(this, generation, current, 1));
      receiver.addBleDataResultListener("RCVD_devInfo_k6",
          new SyncDataCallback(this, generation, 1));
      receiver.addBleDataResultListener("RCVD_DATA_TYPE_FUNCTION_CONTROL",
          new SyncDataCallback(this, generation, 2));
      receiver.addBleDataResultListener("RCVD_battery_k6",
          new SyncDataCallback(this, generation, 3));
      for (String stream : CollectionsKt.listOf(new String[]{"RCVD_Daily_Heart_k6", "RCVD_Sport_Heart_k6",
          "RCVD_SPORT_HEART_FOR_SHOW"})) {
        receiver.addBleDataResultListener(stream,
            new HeartDataListener(this, stream, generation));
      }
      receiver.addBleDataResultListener("RCVD_DATA_TYPE_REAL_O2",
          new SyncDataCallback(this, generation, 4));
      receiver.addBleDataResultListener("RCVD_SPORT_HRV_FOR_SHOW",
          new SyncDataCallback(this, generation, 5));
      receiver.addBleDataResultListener("RCVD_SPORT_TEMP_FOR_SHOW",
          new SyncDataCallback(this, generation, 6));
      receiver.addBleDataResultListener("RCVD_SPORT_DATA_k6",
          new SyncDataCallback(this, generation, 7));
      receiver.addBleDataResultListener("RCVD_SLEEP_DATA_k6",
          new SyncDataCallback(this, generation, 0));
      helper = current;
    }
    // An adapter that is switched off throws RingStateException on every call, including when the
    // helper is reused.
    if (!current.isEnabled()) throw new RingStateException();
    return current;
  }

}
