package ce.com.cenewbluesdk.proxy;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;

import app.audio.HeartRateDiscovery;

import app.photo.PhotoUploader;

import b1.d_2;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

import e5.p_2;
import e5.w_2;

import e6.l_2;

import f6.m_2;

import g4.c0_2;

import i1.v_2;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import l0.d0_2;
import l0.e_2;
import l0.f0_2;
import l0.i0_2;
import l0.l0_2;
import l0.t0_2;

import l1.o_2;

import o0.g_2;
import o0.k_2;
import o0.s_2;

import org.json.JSONException;
import org.json.JSONObject;

import p0.u_2;

import q1.h_2;
import q1.t_2;

import s0.x_2;

import x4.a1_2;
import x4.h0_2;
import x4.k0_2;

/**
 * One object serves many callback interfaces: kind picks the behaviour, and payload is cast to the
 * type that kind expects. A kind paired with the wrong payload fails with ClassCastException.
 */
public final class CallbackDispatcher implements CEBlueToothBase.ConnectStateListener, p_2, f6.c_2, u_2, o_2, g_2, m_2,
        r6.b_2, k_2, h_2 {

    public final int kind;
    public final Object payload;

    @Override
    public void K(a4.a_2 call, l_2 result) {
        // Kind 13 handles heart-rate discovery calls. Every other kind treats payload as a
        // PhotoUploader.
        switch (kind) {
            case 13:
                {
                    HeartRateDiscovery discovery = (HeartRateDiscovery) payload;
                    call.getClass();
                    String method = (String) call.b;
                    if (method.equals("discover")) {
                        Activity activity = discovery.activity;
                        // Only one discovery runs at a time. A stored result, or a permission
                        // request still outstanding, makes a new "discover" fail with SCAN_BUSY.
                        if (discovery.pendingResult == null && !discovery.scanning) {
                            discovery.pendingResult = result;
                            String[] permissions;
                            // Android 12 and later need the runtime Bluetooth permissions
                            if (Build.VERSION.SDK_INT >= 31) {
                                permissions = new String[]{"android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT"};
                            } else {
                                permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                            }
                            ArrayList<String> missing = new ArrayList<>();
                            int count = permissions.length;
                            for (int index = 0; index < count; index++) {
                                String permission = permissions[index];
                                // A non-zero result from checkSelfPermission means not granted; 0
                                // is PERMISSION_GRANTED.
                                if (activity.checkSelfPermission(permission) != 0) {
                                    missing.add(permission);
                                }
                            }
                            if (!missing.isEmpty()) {
                                // scanning is set before asking for permissions, so a second
                                // "discover" is rejected while the dialog is open.
                                discovery.scanning = true;
                                activity.requestPermissions(missing.toArray(new String[0]), 7103);
                            } else {
                                discovery.startScan();
                            }
                        } else {
                            result.a("SCAN_BUSY", null, null);
                        }
                    } else if (method.equals("cancel")) {
                        // "cancel" ends the scan with a null argument and always replies success.
                        discovery.finishScan(null);
                        result.d(null);
                    } else {
                        result.b();
                    }
                    return;
                }
            default:
                {
                    PhotoUploader uploader = (PhotoUploader) payload;
                    call.getClass();
                    if (!((String) call.b).equals("saveImage")) {
                        result.b();
                    } else {
                        l_2 pending = (l_2) uploader.pendingResult;
                        Activity activity = (Activity) uploader.activity;
                        // Only one save at a time: a stored result means a save is in progress.
                        if (pending != null) {
                            result.a("PHOTO_BUSY", null, "Another image is being saved");
                        } else {
                            byte[] bytes = (byte[]) call.U("bytes");
                            // images larger than 32 MiB are rejected
                            if (bytes != null && bytes.length != 0 && bytes.length <= 33554432) {
                                // Result and bytes are stored before any permission request, so
                                // they are held while it is outstanding. From here on, later calls
                                // get PHOTO_BUSY.
                                uploader.pendingResult = result;
                                uploader.pendingBytes = bytes;
                                // The storage permission is requested only below API 29. From 29
                                // on, saving starts at once on the executor.
                                if (Build.VERSION.SDK_INT < 29
                                        && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                    activity.requestPermissions(
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7104);
                                } else {
                                    byte[] pendingBytes = (byte[]) uploader.pendingBytes;
                                    if (pendingBytes != null) {
                                        ((ExecutorService) uploader.executor).execute(new d_2(20, uploader, pendingBytes));
                                    }
                                }
                            } else {
                                result.a("INVALID_IMAGE", null, "Invalid share image");
                            }
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void a(Object listener) {
        // Kinds 16 to 21 hand payload to an l0_2 listener. Kinds 23 to 25 write into a t0.h_2. Any
        // other kind only null-checks the listener.
        switch (kind) {
            case 16:
                {
                    d0_2 value = (d0_2) payload;
                    ((l0_2) listener).z(value);
                    return;
                }
            case 17:
                {
                    e_2 value = (e_2) payload;
                    ((l0_2) listener).C(value);
                    return;
                }
            case 18:
                {
                    n0.c_2 value = (n0.c_2) payload;
                    ((l0_2) listener).k(value);
                    return;
                }
            case 19:
                {
                    x_2 value = (x_2) payload;
                    ((l0_2) listener).z(value.a.R);
                    return;
                }
            case 20:
                {
                    f0_2 value = (f0_2) payload;
                    ((l0_2) listener).e(value);
                    return;
                }
            case 21:
                {
                    List values = (List) payload;
                    ((l0_2) listener).v(values);
                    return;
                }
            case 23:
                {
                    i0_2 value = (i0_2) payload;
                    ((t0.h_2) listener).o = value;
                    return;
                }
            case 24:
                {
                    s0.c_2 counters = (s0.c_2) payload;
                    t0.h_2 target = (t0.h_2) listener;
                    // The counters are added, not assigned, so delivering the same payload twice
                    // counts it twice.
                    target.y += counters.g;
                    target.z += counters.e;
                    return;
                }
            case 25:
                {
                    f1.g_2 value = (f1.g_2) payload;
                    t0.h_2 target = (t0.h_2) listener;
                    target.getClass();
                    target.w = value.a;
                    return;
                }
            default:
                {
                    ((t0.h_2) listener).getClass();
                    return;
                }
        }
    }

    @Override
    public void accept(Object item) {
        // Kind 8 encodes a sample into the sink; every other kind passes the sample to an h0_2
        // builder.
        switch (kind) {
            case 8:
                {
                    n2.h_2 sink = (n2.h_2) payload;
                    n2.a_2 sample = (n2.a_2) item;
                    long time = sample.b;
                    k0_2 cues = sample.a;
                    byte[] encoded = d4.g_2.v(sample.c, cues);
                    n2.g_2 entry = new n2.g_2(encoded, time);
                    // The entry is always queued, even when it is not passed to f below.
                    sink.c.add(entry);
                    long threshold = sink.j;
                    // -9223372036854775807L marks an unset time
                    if (threshold == -9223372036854775807L || sample.d >= threshold) {
                        sink.f(entry);
                    }
                    return;
                }
            default:
                ((h0_2) payload).b((n2.a_2) item);
                return;
        }
    }

    @Override
    public boolean b(View view) {
        Class[] classes = (Class[]) payload;
        for (Class type : classes) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void blueToothConnectStateChange(int state) {
        SrCallbackIdentity.postStateChange((CEBlueToothBase.ConnectStateListener) payload, state);
    }

    @Override
    public long c(long value) {
        t_2 table = (t_2) payload;
        // Multiplying before dividing keeps precision: value 2500000 with e = 44100 gives 110250.
        // The bounds passed are 0 and j - 1.
        return o0.h0_2.k(value * table.e / 1000000L, 0L, table.j - 1L);
    }

    @Override
    public void d(long value, s_2 output) {
        q1.b_2.f(value, output, ((k2.m_2) payload).L);
    }

    @Override
    public a1_2 e(int type, t0_2 group, int[] supports) {
        l1.k_2 parameters = (l1.k_2) payload;
        h0_2 builder = k0_2.i();
        for (int index = 0; index < group.a; index++) {
            builder.b(new l1.h_2(type, group, index, parameters, supports[index]));
        }
        return builder.f();
    }

    @Override
    public Object f() {
        int currentKind = kind;
        Object target = payload;
        switch (currentKind) {
            case 2:
                {
                    Constructor constructor = (Constructor) target;
                    Object instance = null;
                    try {
                        // A null argument array is taken as no arguments.
                        instance = constructor.newInstance(null);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Failed to invoke constructor '" + h5.c_2.b(constructor)
                                + "' with no args", e);
                    } catch (InvocationTargetException e) {
                        c5.b_2.m("Failed to invoke constructor '" + h5.c_2.b(constructor) + "' with no args",
                                e.getCause());
                    } catch (IllegalAccessException e) {
                        f7.d_2 ignored = h5.c_2.a;
                        c5.b_2.m("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                                e);
                    }
                    // Only reached after an InvocationTargetException or IllegalAccessException if
                    // c5.b_2.m returns; instance is then null.
                    return instance;
                }
            default:
                {
                    Class type = (Class) target;
                    try {
                        return w_2.a.a(type);
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to create instance of " + type
                                + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                                e);
                    }
                }
        }
    }

    @Override
    public void q(Object reply) {
        CallbackDispatcher dispatcher = (CallbackDispatcher) payload;
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((c0_2) dispatcher.payload).c(handled);
    }

    public CallbackDispatcher(final int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * owner is not stored.
     */
    public CallbackDispatcher(t0.a_2 owner, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    public CallbackDispatcher(t0.a_2 owner, v_2 info, f1.g_2 data, IOException error, boolean flag) {
        // 0x19 is kind 25, so a() copies data.a into the listener's w field. owner, info, error
        // and flag are not kept.
        this.kind = 0x19;

        this.payload = data;
    }

    public CallbackDispatcher(t0.a_2 owner, Object payload, long value) {
        super();
        // 0x1A is kind 26, which a() treats as the default case: only the listener is
        // null-checked. owner and value are not kept.
        this.kind = 0x1A;
        this.payload = payload;
    }
}
