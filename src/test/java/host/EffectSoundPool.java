/*
 * For the example runner: Robolectric's SoundPool loads nothing from an asset's file descriptor.
 * This one loads it as a phone does (the load is reported on the main looper) and prints every
 * effect played and every pause.
 */
package host;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.RuntimeEnvironment;

@Implements(SoundPool.class)
public class EffectSoundPool extends ShadowSoundPool {
    final Map<Integer, String> names = new HashMap<>();

    @Implementation
    protected int load(AssetFileDescriptor descriptor, int priority) {
        String name = assetName(descriptor);
        int id = load(name, priority);
        names.put(id, name);
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(name, true));
        return id;
    }

    @Override
    @Implementation
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        System.out.println("effect plays " + names.get(soundId) + " volume " + leftVolume + " rate " + rate);
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
    }

    @Implementation
    protected void autoPause() {
        System.out.println("effects paused");
    }

    /** The packaged asset the descriptor opens (Flutter's assets sit under flutter_assets/). */
    static String assetName(AssetFileDescriptor descriptor) {
        String found = find(RuntimeEnvironment.getApplication().getAssets(), "flutter_assets", descriptor);
        return found != null ? found.substring("flutter_assets/".length()) : "asset@" + descriptor.getStartOffset();
    }

    static String find(AssetManager assets, String folder, AssetFileDescriptor descriptor) {
        try {
            for (String entry : assets.list(folder)) {
                String path = folder + "/" + entry;
                try (AssetFileDescriptor candidate = assets.openFd(path)) {
                    if (candidate.getStartOffset() == descriptor.getStartOffset() && candidate.getLength() == descriptor.getLength()) return path;
                } catch (IOException folderOrCompressed) {
                    String inside = find(assets, path, descriptor);
                    if (inside != null) return inside;
                }
            }
        } catch (IOException unreadable) {
            // not a folder
        }
        return null;
    }
}
