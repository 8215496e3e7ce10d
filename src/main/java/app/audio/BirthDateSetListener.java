/*
 * Stores the chosen date in a shared holder, which the dismiss listener reports.
 */
package app.audio;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class BirthDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final Ref.ObjectRef holder;

    public BirthDateSetListener(final Ref.ObjectRef holder) {
        this.holder = holder;
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        // DatePicker months are zero-based, so March arrives as 2 and is stored as 3, giving
        // [year, month 1 to 12, day].
        holder.element = CollectionsKt.listOf(new Integer[] {Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(day)});
    }

}
