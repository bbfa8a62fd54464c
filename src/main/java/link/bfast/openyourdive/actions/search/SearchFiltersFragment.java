/*
 * Shows toggles for buddies, dives, dive centers and a date range, seeded from a SearchFilter, and
 * reports the final choice to a FilterSelectionCallback when OK is tapped. newInstance copies the
 * filter into arguments, onCreate reads them into fields, and onCreateView binds the switches and
 * builds the date format and the date-set listener. Switch changes update the boolean fields
 * through onCheckedChanged. Date picks flow from displayCalendar through dateListener into
 * setFromDate or setToDate, which keep both a Date and its formatted string. The step and
 * bothInARow fields decide which date a pick fills and whether the end picker opens right after
 * the start.
 */
package link.bfast.openyourdive.actions.search;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.map.SearchFilter;

public class SearchFiltersFragment extends Fragment implements View.OnClickListener, Switch.OnCheckedChangeListener {

    private static final int FROM = 1;//datepicker from value
    private static final int TO = 2;//datepicker to value
    private Context context;
    private FilterSelectionCallback filterSelectionCallback;
    private boolean buddiesFiltering, divesFiltering, divecentersFiltering, dateFiltering;
    private Date fromDate;
    private Date toDate;
    private String fromDateStr;
    private String toDateStr;
    private TextView date_chosen_from_text, date_chosen_to_text;
    private Switch dives_switch, buddies_switch, divecenters_switch, date_switch;
    /**
     * Static, so all instances share it, and each onCreateView rebuilds it. The restore parsing,
     * setFromDate and setToDate all rely on it already existing.
     */
    private static SimpleDateFormat requestSdf;
    private LinearLayout from_to_text;
    /**
     * Says which date the next picker result fills, FROM or TO. dateListener and the click
     * handlers switch it.
     */
    private int step = FROM;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Both pickers share it and it keeps the last picked date, so each dialog opens on that date.
     * For example, the end picker starts on the start date just chosen.
     */
    private Calendar myCalendar;
    /**
     * True when the date switch drives the picking, so a start pick chains into the end picker.
     * The single date rows set it false so that only one date is edited.
     */
    private boolean bothInARow = true;
    /**
     * Lets onCreateView check the date switch without opening a picker.
     */
    private boolean shouldTriggerCalendar = true;

    public static SearchFiltersFragment newInstance(SearchFilter filter) {
        SearchFiltersFragment searchFiltersFragment = new SearchFiltersFragment();
        Bundle args = new Bundle();
        args.putBoolean("buddiesFiltering", filter.isBuddiesFiltering());
        args.putBoolean("divesFiltering", filter.isDivesFiltering());
        args.putBoolean("divecentersFiltering", filter.isDivecentersFiltering());
        args.putBoolean("dateFiltering", filter.isDateFiltering());
        // Dates travel as strings in the requestSdf pattern and are parsed back in onCreateView.
        args.putString("fromDate", filter.getFromDate());
        args.putString("toDate", filter.getToDate());
        searchFiltersFragment.setArguments(args);
        return searchFiltersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buddiesFiltering = this.getArguments().getBoolean("buddiesFiltering", false);
        divesFiltering = this.getArguments().getBoolean("divesFiltering", false);
        divecentersFiltering = this.getArguments().getBoolean("divecentersFiltering", false);
        dateFiltering = this.getArguments().getBoolean("dateFiltering", false);
        // Missing dates default to empty strings, which onCreateView shows as the n_c text.
        fromDateStr = this.getArguments().getString("fromDate", "");
        toDateStr = this.getArguments().getString("toDate", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_filters, container, false);

        if (view == null)
            return null;

        TextView filterBy = view.findViewById(R.id.date_text);
        TextView showMe = view.findViewById(R.id.buddies_text);
        TextView show = view.findViewById(R.id.dives_text);
        TextView showNearby = view.findViewById(R.id.divecenters_text);
        TextView label_chosen_firstDate = view.findViewById(R.id.date_chosen_from_label);
        TextView label_chosen_lastDate = view.findViewById(R.id.date_chosen_to_label);
        date_chosen_from_text = view.findViewById(R.id.date_chosen_from_text);
        date_chosen_to_text = view.findViewById(R.id.date_chosen_to_text);
        dives_switch = view.findViewById(R.id.dives_switch);
        buddies_switch = view.findViewById(R.id.buddies_switch);
        divecenters_switch = view.findViewById(R.id.divecenters_switch);
        from_to_text = view.findViewById(R.id.from_to_text);
        date_switch = view.findViewById(R.id.date_switch);

        RelativeLayout buddiesBtn = view.findViewById(R.id.buddies_btn);
        RelativeLayout divesBtn = view.findViewById(R.id.dives_btn);
        RelativeLayout divecentersBtn = view.findViewById(R.id.divecenters_btn);
        RelativeLayout dateBtn = view.findViewById(R.id.date_btn);
        AppCompatButton okBtn = view.findViewById(R.id.ok_btn);

        RelativeLayout date_chosen_from_btn = view.findViewById(R.id.date_chosen_from_btn);
        RelativeLayout date_chosen_to_btn = view.findViewById(R.id.date_chosen_to_btn);

        filterBy.setTypeface(filterBy.getTypeface(), Typeface.BOLD);
        showMe.setTypeface(showMe.getTypeface(), Typeface.BOLD);
        show.setTypeface(show.getTypeface(), Typeface.BOLD);
        showNearby.setTypeface(showNearby.getTypeface(), Typeface.BOLD);
        label_chosen_firstDate.setTypeface(label_chosen_firstDate.getTypeface(), Typeface.BOLD);
        label_chosen_lastDate.setTypeface(label_chosen_lastDate.getTypeface(), Typeface.BOLD);
        date_chosen_from_text.setTypeface(date_chosen_from_text.getTypeface(), Typeface.BOLD);
        date_chosen_to_text.setTypeface(date_chosen_to_text.getTypeface(), Typeface.BOLD);

        buddiesBtn.setOnClickListener(this);
        divesBtn.setOnClickListener(this);
        divecentersBtn.setOnClickListener(this);
        dateBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        date_chosen_from_btn.setOnClickListener(this);
        date_chosen_to_btn.setOnClickListener(this);

        // Each listener is registered before setChecked, so the call also runs onCheckedChanged,
        // which writes the same value back to the field.
        buddies_switch.setOnCheckedChangeListener(this);
        if(buddiesFiltering)
        {
            buddies_switch.setChecked(true);
        } else {
            buddies_switch.setChecked(false);
        }
        dives_switch.setOnCheckedChangeListener(this);
        if(divesFiltering)
        {
            dives_switch.setChecked(true);
        } else {
            dives_switch.setChecked(false);
        }
        divecenters_switch.setOnCheckedChangeListener(this);
        if(divecentersFiltering)
        {
            divecenters_switch.setChecked(true);
        } else {
            divecenters_switch.setChecked(false);
        }
        String requestFormat;
        Locale currentLocale = Locale.getDefault();
        // The pattern follows the device display language. When it equals the locale_fr resource
        // the day comes first, otherwise the month does; e.g. day 3 of month 4 is written
        // 04/03/yyyy or 03/04/yyyy.
        if (!currentLocale.getDisplayLanguage().equals(context.getResources().getString(R.string.locale_fr))) {
            requestFormat = "MM/dd/yyyy";
        } else {
            requestFormat = "dd/MM/yyyy";
        }
        requestSdf = new SimpleDateFormat(requestFormat, Locale.getDefault());
        // With strict parsing an out-of-range value such as month 13 throws ParseException, which
        // the restore code below catches.
        requestSdf.setLenient(false);//to validate the date

        date_switch.setOnCheckedChangeListener(this);
        if(dateFiltering)
        {
            // keep the calendar from opening while restoring the switch state
            shouldTriggerCalendar = false;
            date_switch.setChecked(true);
            // Turned back on at once so that later user toggles open the picker again.
            shouldTriggerCalendar = true;
            from_to_text.setVisibility(RelativeLayout.VISIBLE);
            if(!fromDateStr.equals("")) {
                date_chosen_from_text.setText(fromDateStr);
                try {
                    // If parsing fails, the text still shows the raw string while fromDate stays
                    // null, so OK will report date filtering as off.
                    fromDate = requestSdf.parse(fromDateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                date_chosen_from_text.setText(R.string.n_c);
            }
            if(!toDateStr.equals("")) {
                date_chosen_to_text.setText(toDateStr);
                try {
                    toDate = requestSdf.parse(toDateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                date_chosen_to_text.setText(R.string.n_c);
            }
        } else {
            shouldTriggerCalendar = true;
            date_switch.setChecked(false);
            from_to_text.setVisibility(RelativeLayout.INVISIBLE);
        }

        if(myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }
        // Built after the restore step, and displayCalendar hands it to every dialog it opens.
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Only year, month and day are set, so the time of day already in myCalendar
                // carries into the stored Date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // In chained mode a start pick stores the start, flips step to TO and opens the
                // end picker. The end pick stores the end and resets step so the next chain starts
                // over. In single mode only the date that step names is stored.
                if(bothInARow) {
                    if(step == FROM) {
                        setFromDate();
                        step = TO;
                        displayCalendar(step);
                        Toast.makeText(context, R.string.enddatetoast, Toast.LENGTH_SHORT).show();
                    } else {
                        setToDate();
                        step = FROM;
                    }
                } else {
                    if(step == FROM) {
                        setFromDate();
                    } else {
                        setToDate();
                    }
                }
            }

        };

        return view;
    }

    private void displayCalendar(int datepickerValue)
    {
        // Sets the process default locale from the resources configuration before the dialog is
        // built.
        Locale.setDefault(this.getResources().getConfiguration().locale);
        if(myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }
        DatePickerDialog dateDialog = new DatePickerDialog(context, dateListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        if(datepickerValue == FROM) {
            //no date before today to be valid
            Date today = Calendar.getInstance().getTime();
            // Rounds now down to local midnight. Adding the zone offset gives local wall time, the
            // modulo by one day (86,400,000 ms) gives the time since local midnight, and
            // subtracting that leaves midnight. E.g. at offset +2 h and 10:00 UTC the local time
            // is 12:00, so 12 h is removed, giving 22:00 UTC the day before, which is 00:00 local.
            dateDialog.getDatePicker().setMinDate(today.getTime() - ((today.getTime() + TimeZone.getDefault().getOffset(today.getTime())) % (24 * 60 * 60 * 1000)));
            Toast.makeText(context, R.string.startdatetoast, Toast.LENGTH_SHORT).show();
        } else {
            //date_to is the same or after date_from
            if (fromDate != null) {
                // The end picker cannot go earlier than the stored start instant.
                dateDialog.getDatePicker().setMinDate(fromDate.getTime());
            } else {
                //get current date with HMS to 00 and milliseconds to 000
                Date today = Calendar.getInstance().getTime();
                dateDialog.getDatePicker().setMinDate(today.getTime() - ((today.getTime() + TimeZone.getDefault().getOffset(today.getTime())) % (24 * 60 * 60 * 1000)));
            }
            Toast.makeText(context, R.string.enddatetoast, Toast.LENGTH_SHORT).show();
        }
        // The dialog itself is passed as the listener for its cancel button.
        dateDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.calendar_cancel), dateDialog);
        dateDialog.show();
    }

    private void setFromDate() {
        if(myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }
        date_chosen_from_text.setText(requestSdf.format(myCalendar.getTime()));
        fromDate = myCalendar.getTime();
        // Both forms are kept: the Date for the order checks and the string for the callback.
        fromDateStr = requestSdf.format(fromDate);
    }

    private void setToDate() {
        if(myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }
        // An end before the start is refused with a toast and leaves toDate and its text
        // unchanged. When no start is set yet, any end is accepted.
        if(fromDate != null && myCalendar.getTime().before(fromDate)) {
            Toast.makeText(context, R.string.form_date, Toast.LENGTH_SHORT).show();
            return;
        }
        date_chosen_to_text.setText(requestSdf.format(myCalendar.getTime()));
        toDate = myCalendar.getTime();
        toDateStr = requestSdf.format(toDate);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buddies_btn:
                buddies_switch.setChecked(!buddies_switch.isChecked());
                break;
            case R.id.dives_btn:
                dives_switch.setChecked(!dives_switch.isChecked());
                break;
            case R.id.divecenters_btn:
                divecenters_switch.setChecked(!divecenters_switch.isChecked());
                break;
            case R.id.date_btn:
                // The date row reuses the switch path, so turning it on opens the chained pickers
                // through onCheckedChanged.
                bothInARow = true;
                date_switch.setChecked(!date_switch.isChecked());
                break;
            case R.id.date_chosen_from_btn:
                // Edits one date alone: the listener stores only this date and does not open the
                // other picker.
                bothInARow = false;
                step = FROM;
                displayCalendar(step);
                Toast.makeText(context, R.string.startdatetoast, Toast.LENGTH_SHORT).show();
                break;
            case R.id.date_chosen_to_btn:
                bothInARow = false;
                step = TO;
                displayCalendar(step);
                Toast.makeText(context, R.string.enddatetoast, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ok_btn:
                // A range needs both ends. Otherwise date filtering is reported as off, though the
                // strings are still passed as they are.
                if(fromDate == null || toDate == null) {
                    dateFiltering = false;
                }
                // Order is checked again because either date may have been changed on its own. On
                // failure nothing is reported and the fragment stays open.
                if (toDate != null && fromDate != null && toDate.before(fromDate)) {
                    Toast.makeText(context, R.string.form_date, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The callback must have been set through setCustomCallbackData before OK is
                // tapped.
                filterSelectionCallback.onFilterSelectionDone(buddiesFiltering, divesFiltering, divecentersFiltering, dateFiltering, fromDateStr, toDateStr);
                break;
        }
    }

    public void setCustomCallbackData(FilterSelectionCallback filterSelectionCallback) {
        this.filterSelectionCallback = filterSelectionCallback;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch(compoundButton.getId()) {
            case R.id.date_switch:
                dateFiltering = b;
                // Turning the switch on restarts picking at the start date. Turning it off only
                // hides the date rows and keeps any dates already chosen.
                if(b) {
                    from_to_text.setVisibility(RelativeLayout.VISIBLE);
                    step = FROM;
                    if(shouldTriggerCalendar) {
                        displayCalendar(step);
                        Toast.makeText(context, R.string.startdatetoast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    from_to_text.setVisibility(RelativeLayout.INVISIBLE);
                }
                break;
            case R.id.dives_switch:
                divesFiltering = b;
                break;
            case R.id.buddies_switch:
                buddiesFiltering = b;
                break;
            case R.id.divecenters_switch:
                divecentersFiltering = b;
                break;
        }
    }
}
