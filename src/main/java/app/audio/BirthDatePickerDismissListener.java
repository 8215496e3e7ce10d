/*
 * Completes a birth date pick when the dialog closes, sharing a holder with BirthDateSetListener.
 */
package app.audio;

import android.content.DialogInterface;

import com.lordalor.cusa.MainActivity;

import kotlin.jvm.internal.Ref;

import reply.ResultCallback;

public final class BirthDatePickerDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final ResultCallback result;
    public final Ref.ObjectRef holder;

        public BirthDatePickerDismissListener(final MainActivity activity,
                final ResultCallback result, final Ref.ObjectRef holder) {
            this.activity = activity;
            this.result = result;
            this.holder = holder;
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Clearing the activity's dialog reference lets the next pickBirthDate call open a new
            // dialog.
            activity.datePickerDialog = null;
            // Replies with holder.element, which is the [year, month, day] list if a date was set
            // and null otherwise, as for a cancelled dialog.
            result.success(holder.element);
        }
    }
