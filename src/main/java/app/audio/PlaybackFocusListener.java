package app.audio;

import android.media.AudioManager;

/**
 * Audio focus listeners chosen by kind; kind 1 is SoundPlayer's.
 */
public final class PlaybackFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;
    /** Set when a transient loss paused the course, so the regained focus plays it on. */
    public boolean resumeOnGain;

    public PlaybackFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (kind) {
            case 1: {
                SoundPlayer soundPlayer = (SoundPlayer) target;
                // Focus lost for good must be asked for again before the course resumes.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) soundPlayer.hasAudioFocus = false;
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (resumeOnGain) {
                        resumeOnGain = false;
                        SoundPlayer.setPlaying(soundPlayer, true);
                    }
                } else if ((focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && soundPlayer.playing) {
                    // A playing course pauses; shouldResume tells the Dart side whether it plays on
                    // by itself when focus returns. A duckable loss is left to the system's ducking.
                    SoundPlayer.setPlaying(soundPlayer, false);
                    resumeOnGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    soundPlayer.sendEvent("focusLost", resumeOnGain);
                }
                return;
            }
        }
    }
}
