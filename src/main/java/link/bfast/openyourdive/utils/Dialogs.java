/*
 * Builds a date picker dialog with a caller-supplied cancel label that only allows dates at least
 * sixteen years before now.
 */
package link.bfast.openyourdive.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Locale;

public class Dialogs {

    public static DatePickerDialog createDatePicker(@NonNull Context context, @Nullable DatePickerDialog.OnDateSetListener listener,
                                                    int year, int month, int dayOfMonth, String cancelLabel) {

        // Copies the context's configured locale into the process-wide default, so
        // Locale.getDefault() changes for all later code, not only this picker.
        Locale.setDefault(context.getResources().getConfiguration().locale);
        MarshmallowDatePickerDialog dialog = new MarshmallowDatePickerDialog(context, listener, year, month, dayOfMonth);
        // Passing the dialog as its own listener routes the press to its onClick, which cancels
        // it.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, dialog);

        // Latest selectable date is 16 years before today
        Calendar now = Calendar.getInstance();
        now.add(Calendar.YEAR, -16);
        // The limit is in epoch milliseconds, so it keeps the current time of day sixteen years
        // back.
        dialog.getDatePicker().setMaxDate(now.getTimeInMillis());
        return dialog;
    }
}
