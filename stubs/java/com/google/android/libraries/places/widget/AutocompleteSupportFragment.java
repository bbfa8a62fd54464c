/* Stand-in for the new Places SDK's AutocompleteSupportFragment: a support Fragment whose view is a TextView showing
   the chosen place (or the hint). No place service is rebuilt: a run or a test calls choosePlace(Place), which, as
   the real widget does once a user picks a place, keeps only the fields asked for with setPlaceFields, shows the
   name and hands the place to the listener. */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private TextView input;
    private CharSequence text, hint = "Search";
    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    public static AutocompleteSupportFragment newInstance() {
        return new AutocompleteSupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new TextView(inflater.getContext());
        input.setText(text);
        input.setHint(hint);
        return input;
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    public AutocompleteSupportFragment setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public AutocompleteSupportFragment setText(CharSequence text) {
        this.text = text;
        if (input != null) input.setText(text);
        return this;
    }

    public AutocompleteSupportFragment setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
        return this;
    }

    public void choosePlace(Place place) {
        if (placeFields == null) throw new IllegalStateException("Place Fields must be set.");
        Place chosen = Place.builder()
                .setId(placeFields.contains(Place.Field.ID) ? place.getId() : null)
                .setName(placeFields.contains(Place.Field.NAME) ? place.getName() : null)
                .setAddress(placeFields.contains(Place.Field.ADDRESS) ? place.getAddress() : null)
                .setLatLng(placeFields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)
                .build();
        setText(chosen.getName());
        // Only onPlaceSelected is ever called here; the real widget also calls onError when the
        // search fails or is cancelled.
        if (listener != null) listener.onPlaceSelected(chosen);
    }
}
