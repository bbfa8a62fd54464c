/* Stand-in for the old Places SDK's SupportPlaceAutocompleteFragment: a support Fragment whose view is a TextView
   showing the chosen place (or the hint). No place service is rebuilt: a run or a test calls choosePlace(Place),
   which shows the place's name and hands the place to the listener, as the real widget does once a user picks one. */
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;

public class SupportPlaceAutocompleteFragment extends Fragment {
    private TextView input;
    private CharSequence text, hint = "Search";
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new TextView(inflater.getContext());
        input.setText(text);
        input.setHint(hint);
        return input;
    }

    /** No place service here: the filter limits nothing. */
    public void setFilter(AutocompleteFilter filter) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) input.setText(text);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
    }

    public void choosePlace(Place place) {
        setText(place.getName());
        if (listener != null) listener.onPlaceSelected(place);
    }
}
