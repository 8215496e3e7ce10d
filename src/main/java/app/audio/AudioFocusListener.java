/*
 * Listens for audio focus changes and passes each one to its SpeechCapture owner, tagged with the
 * capture generation the listener was created for.
 */
package app.audio;

import android.media.AudioManager;

/*
Forwards audio focus changes that belong to the current capture generation.
*/
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public final int mode;
        public final int generation;
        public final SpeechCapture owner;

        public AudioFocusListener(final int generation, final SpeechCapture owner, final int mode) {
            this.mode = mode;
            this.generation = generation;
            this.owner = owner;
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Changes reach the owner only while its focusGeneration still matches, so a listener
            // left over from a replaced capture is ignored.
            if (generation == owner.focusGeneration) owner.handleFocusChange(focusChange, generation);
        }
    }
