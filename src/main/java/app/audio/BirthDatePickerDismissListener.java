package app.audio;

import android.content.DialogInterface;

import com.lordalor.cusa.MainActivity;

public final class BirthDatePickerDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final e6.l_2 result;
    public final d7.o_2 holder;

        public BirthDatePickerDismissListener(final MainActivity activity,
                final e6.l_2 result, final d7.o_2 holder) {
            this.activity = activity;
            this.result = result;
            this.holder = holder;
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Freeing the slot lets a later pickBirthDate open a new dialog. Every dismiss,
            // including cancel, answers the result with the holder's contents.
            activity.datePickerDialog = null;
            result.d(holder.a);
        }
    }
