/*
 * Records whether each of the owner's two SoundPool samples loaded by matching the callback's
 * sample id against the stored ids. Status 0 means success, and any other status marks that sample
 * as not loaded.
 */
package app.audio;

import android.media.SoundPool;

public final class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
    public final SoundPlayer owner;

    public LoadCompleteListener(SoundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        SoundPlayer soundPlayer = this.owner;
        if (sampleId == soundPlayer.rattleSoundId) {
            soundPlayer.rattleLoaded = status == 0;
        }
        if (sampleId == soundPlayer.chimeSoundId) {
            soundPlayer.chimeLoaded = status == 0;
        }
    }
}
