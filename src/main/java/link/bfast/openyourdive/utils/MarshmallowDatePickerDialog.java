package link.bfast.openyourdive.utils;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import link.bfast.openyourdive.R;

/**
 * A simple dialog containing an {@link android.widget.DatePicker}.
 */
@TargetApi(Build.VERSION_CODES.N)
public class MarshmallowDatePickerDialog extends DatePickerDialog {
    /**
     * Bundle keys for the picker date; onSaveInstanceState and onRestoreInstanceState must use the
     * same names.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /**
     * Picker inflated from old_date_picker_dialog; every getter, save, restore and OK callback
     * reads this one.
     */
    private final DatePicker mDatePicker;
    private OnDateSetListener mDateSetListener;

    /**
     * @param context         The context the dialog is to run in.
     * @param listener        The listener to call when the dialog is set.
     * @param year            The initial year of the dialog.
     * @param monthOfYear     The initial month of the dialog.
     * @param dayOfMonth      The initial day of the dialog.
     */
    public MarshmallowDatePickerDialog(@NonNull Context context, @Nullable OnDateSetListener listener, int year, int monthOfYear,int dayOfMonth) {
        // Theme 0 makes resolveDialogTheme use the context theme's datePickerDialogTheme, and the
        // null calendar keeps the given year, month and day.
        this(context, 0, listener ,null, year, monthOfYear, dayOfMonth);
    }

    /**
     * @param context          The context the dialog is to run in.
     * @param themeResId       The resource ID of the theme against which to inflate
     *                         this dialog, or {@code 0} to use the current theme.
     * @param listener         How the parent is notified that the date is set.
     * @param calendar         A calendar set to the date the dialog should be initialized by.
     */
    private MarshmallowDatePickerDialog(@NonNull Context context, @StyleRes int themeResId,@Nullable OnDateSetListener listener,@Nullable  Calendar calendar,
                                int year, int monthOfYear, int dayOfMonth) {
        // The theme is fixed when the dialog is constructed, so it has to be resolved before super
        // runs.
        super(context, resolveDialogTheme(context, themeResId));

        final View view =
          LayoutInflater.from(getContext()).inflate(R.layout.old_date_picker_dialog, null);

        setView(view);
        // Both buttons call this class's onClick, which reports the date from mDatePicker.
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), this);

        // A non-null calendar overrides the three date arguments; the month is zero-based, as
        // Calendar.MONTH is.
        if (null != calendar) {
            year = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // initialize state
        mDatePicker = view.findViewById(R.id.datePicker);
        // This dialog becomes the picker's change listener, so onDateChanged runs on every change.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
        mDateSetListener = listener;

    }


    @StyleRes
    static int resolveDialogTheme(@NonNull Context context, @StyleRes int themeResId) {
        // With 0 the theme attribute is looked up; if the theme lacks it, resourceId stays 0.
        if (themeResId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.datePickerDialogTheme, outValue,
              true);
            return outValue.resourceId;
        } else {
            return themeResId;
        }
    }

    @Override
    public void onDateChanged(@NonNull DatePicker view, int year, int month, int dayOfMonth) {
        // Re-inits with the new date and the same listener; the date-set listener is called only
        // on OK.
        mDatePicker.init(year, month, dayOfMonth, this);
    }

    /**
     * Sets the listener to call when the date has been set.
     * @param onDateSetListener The listener to call when the date has been set.
     */
    @Override
    public void setOnDateSetListener(@Nullable OnDateSetListener onDateSetListener) {
        mDateSetListener = onDateSetListener;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (null != mDateSetListener) {
                    // Clearing focus first commits a value still being edited before the date is
                    // read.
                    mDatePicker.clearFocus();
                    mDateSetListener
                      .onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                        mDatePicker.getDayOfMonth());
                }
                break;
            case BUTTON_NEGATIVE:
                // cancel() also fires any cancel listener set on the dialog.
                cancel();
                break;
        }
    }

    /**
     * @return The {@link android.widget.DatePicker} for this dialog.
     */
    @Override
    @NonNull
    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    /**
     * Sets the current date.
     * @param year The date year.
     * @param month The date month.
     * @param dayOfMonth The date day of month.
     */
    @Override
    public void updateDate(int year, int month, int dayOfMonth) {
        mDatePicker.updateDate(year, month, dayOfMonth);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mDatePicker.getYear());
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 for a missing key, so this relies on all three keys having been saved.
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        // init rather than updateDate, so this dialog is attached again as the change listener.
        mDatePicker.init(year, month, day, this);
    }
}
