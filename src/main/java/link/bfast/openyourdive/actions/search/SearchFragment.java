/*
 * Shows search results on a map: fetches rows for a chosen place or a position, with an optional
 * date range, and draws them as clustered markers of three kinds that a filter screen can hide.
 * The map and place field are child fragments, and onMapReady builds the three cluster managers,
 * centers the camera and runs the first search. Each response replaces rows, and showMarkers
 * rebuilds the shared static data list and the cluster items from rows under the current filter.
 * The map's single camera-idle and marker-click listeners fan out to the managers, and taps open
 * detail or list screens in container_search on the back stack.
 */
package link.bfast.openyourdive.actions.search;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.search.resultsfragments.Buddy_Found;
import link.bfast.openyourdive.actions.search.resultsfragments.Dive_Found;
import link.bfast.openyourdive.actions.search.resultsfragments.Divecenter_Found;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.data.model.apiresults.MyResponse;
import link.bfast.openyourdive.data.model.map.MarkerItem;
import link.bfast.openyourdive.data.model.map.SearchFilter;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.MyClusterRenderer;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, FilterSelectionCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        ClusterManager.OnClusterClickListener<MarkerItem>, ClusterManager.OnClusterItemClickListener<MarkerItem> {

    /**
     * Zoom level used both for the initial center and after a place is chosen.
     */
    private static final float ZOOM = 10;
    // rows of the last search, and those of the types the filters keep, read by the results list and the quick cards
    private List<Row> rows = new ArrayList<>();
    /**
     * Static, so it outlives the fragment and is shared by every instance; showMarkers clears and
     * refills it.
     */
    private static List<Row> data = new ArrayList<>();
    private Context context;
    /**
     * Read from the arguments; it enables the my-location layer and lets getPosition try device
     * providers.
     */
    private boolean locEnabled;
    private GoogleMap map;
    // one cluster manager per type, so that a cluster holds one type
    private ClusterManager<MarkerItem> buddiesManager, divesManager, divecentersManager;
    /**
     * Argument order matches onFilterSelectionDone: buddies, dives and dive centers shown, date
     * filter off, empty dates.
     */
    private SearchFilter filter = new SearchFilter(true, true, true, false, "", "");
    /**
     * "" means search by position. Once a place is chosen, every later search uses it, and nothing
     * here resets it.
     */
    private String place = "";
    private FragmentManager newFragmentManager;

    public static SearchFragment newInstance(boolean locEnabled) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("locEnabled", locEnabled);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    public static List<Row> getData() {
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the argument is missing.
        locEnabled = getArguments().getBoolean("locEnabled", false);
    }

    @Override
    public void onAttach(Context context) {
        // The parent manager is kept for openFragment and for popping the filter screen.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        if (view == null) {
            return null;
        }

        view.findViewById(R.id.filters_btn).setOnClickListener(this);
        view.findViewById(R.id.list_btn).setOnClickListener(this);

        // map and place field, kept by the child manager when the view is restored
        FragmentManager childFragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.map_container);
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) childFragmentManager.findFragmentById(R.id.place_container);
        // Map and place field are added together, so if the map is found after restoration the
        // autocomplete is taken to be there too.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            autocompleteFragment = AutocompleteSupportFragment.newInstance();
            childFragmentManager.beginTransaction()
                    .add(R.id.map_container, mapFragment)
                    .add(R.id.place_container, autocompleteFragment)
                    .commit();
        }
        // The map arrives asynchronously in onMapReady; until then map stays null.
        mapFragment.getMapAsync(this);

        // ADDRESS and LAT_LNG must be requested because onPlaceSelected reads both.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG));
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place selected) {
                // The address becomes the search key, and its coordinates are saved so getPosition
                // can fall back to them later.
                place = selected.getAddress();
                LatLng position = selected.getLatLng();
                SessionManager sessionManager = new SessionManager(context);
                sessionManager.setSavedLat(String.valueOf(position.latitude));
                sessionManager.setSavedLon(String.valueOf(position.longitude));
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
                }
                // This can run before the map is ready. The rows are then kept, and onMapReady
                // draws them.
                search();
            }

            @Override
            public void onError(Status status) {
                Log.i("DEBUG", "An error occurred: " + status);
            }
        });

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Turns on the map's my-location layer only when locEnabled is set.
        if (locEnabled) {
            map.setMyLocationEnabled(true);
        }
        // The managers need the map, so they are created here. showMarkers returns early while map
        // is null, which also covers the managers not existing yet.
        buddiesManager = newClusterManager();
        divesManager = newClusterManager();
        divecentersManager = newClusterManager();
        // The map accepts one listener of each kind, so the fragment registers itself and forwards
        // to the managers.
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);

        LatLng position = getPosition();
        if (position != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        }
        // Draws any rows already fetched by an earlier place search, then requests fresh ones.
        showMarkers();
        search();
    }

    /**
     * Each manager draws with MyClusterRenderer and reports cluster and item taps back to this
     * fragment.
     */
    private ClusterManager<MarkerItem> newClusterManager() {
        ClusterManager<MarkerItem> clusterManager = new ClusterManager<>(context, map);
        clusterManager.setRenderer(new MyClusterRenderer(context, map, clusterManager));
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        return clusterManager;
    }

    // the device's position when allowed, else the residence, else the last place searched
    private LatLng getPosition() {
        if (locEnabled) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }
        SessionManager sessionManager = new SessionManager(context);
        if (!sessionManager.getUserResidencyLAT().equals("")) {
            return new LatLng(Double.parseDouble(sessionManager.getUserResidencyLAT()), Double.parseDouble(sessionManager.getUserResidencyLON()));
        }
        if (!sessionManager.getSavedLat().equals("")) {
            return new LatLng(Double.parseDouble(sessionManager.getSavedLat()), Double.parseDouble(sessionManager.getSavedLon()));
        }
        return null;
    }

    // filter[date]: "from,to" as yyyy-MM-dd, null when the date filter is off
    private String getDateFilter() {
        if (!filter.isDateFiltering()) {
            return null;
        }
        String displayFormat = "MM/dd/yyyy";
        if (Locale.getDefault().getDisplayLanguage().equals(getString(R.string.locale_fr))) {
            displayFormat = "dd/MM/yyyy";
        }
        SimpleDateFormat sdfDisplay = new SimpleDateFormat(displayFormat, Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return sdf.format(sdfDisplay.parse(filter.getFromDate())) + "," + sdf.format(sdfDisplay.parse(filter.getToDate()));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Four endpoints are chosen by whether a place is set and whether a date range applies. With
     * neither a place nor a position, no request is sent.
     */
    private void search() {
        APIService service = ServiceGenerator.createService(APIService.class);
        String date = getDateFilter();
        Call<MyResponse> call;
        if (!place.equals("")) {
            call = date == null ? service.searchPlace(place) : service.searchPlaceAndDate(place, date);
        } else {
            LatLng position = getPosition();
            if (position == null) {
                return;
            }
            String pos = position.latitude + "," + position.longitude;
            call = date == null ? service.searchDefault(pos) : service.searchPositionAndDate(pos, date);
        }
        call.enqueue(new Callback<MyResponse>() {
            @Override
            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                Log.d("DEBUG", "response.raw" + response.raw());
                if (response.isSuccessful()) {
                    // Rows are replaced, not merged, before the markers are rebuilt.
                    rows.clear();
                    rows.addAll(response.body().getRows());
                    showMarkers();
                } else {
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<MyResponse> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    // rows and markers of the types the filters keep
    private void showMarkers() {
        if (map == null) {
            return;
        }
        data.clear();
        buddiesManager.clearItems();
        divesManager.clearItems();
        divecentersManager.clearItems();
        for (Row row : rows) {
            LatLng position = new LatLng(row.getLocation().getCoordinates().get(1), row.getLocation().getCoordinates().get(0));
            if (row.getDiver() != null && filter.isBuddiesFiltering()) {
                buddiesManager.addItem(new MarkerItem(position, BitmapDescriptorFactory.fromResource(R.drawable.malicone), row.getDiver().get_id(), "buddy"));
                data.add(row);
            } else if (row.getDivingSession() != null && filter.isDivesFiltering()) {
                divesManager.addItem(new MarkerItem(position, BitmapDescriptorFactory.fromResource(R.drawable.masque), row.getDivingSession().get_id(), "divesession"));
                data.add(row);
            } else if (row.getDivingCenter() != null && filter.isDivecentersFiltering()) {
                divecentersManager.addItem(new MarkerItem(position, BitmapDescriptorFactory.fromResource(R.drawable.icone_bouteille), row.getDivingCenter().get_id(), "divecenter"));
                data.add(row);
            }
        }
        buddiesManager.cluster();
        divesManager.cluster();
        divecentersManager.cluster();
    }

    /**
     * Screens are added over container_search on the back stack, so Back returns to the map.
     */
    private void openFragment(Fragment fragment, String tag) {
        newFragmentManager.beginTransaction()
                .add(R.id.container_search, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filters_btn:
                // The filter screen gets the current filter and reports back through
                // onFilterSelectionDone.
                SearchFiltersFragment searchFiltersFragment = SearchFiltersFragment.newInstance(filter);
                searchFiltersFragment.setCustomCallbackData(this);
                openFragment(searchFiltersFragment, null);
                break;
            case R.id.list_btn:
                openFragment(SearchResultsFragment.newInstance(), "searchresults");
                break;
        }
    }

    @Override
    public void onFilterSelectionDone(Boolean buddies, Boolean dives, Boolean divecenters, Boolean date, String fromDate, String toDate) {
        // The old date string is taken before the filter is replaced. If it is unchanged,
        // including both being null, only the cached rows are redrawn; otherwise a new search is
        // needed.
        String oldDate = getDateFilter();
        filter = new SearchFilter(buddies, dives, divecenters, date, fromDate, toDate);
        // Pops the filter screen that openFragment pushed.
        newFragmentManager.popBackStack();
        if (TextUtils.equals(oldDate, getDateFilter())) {
            showMarkers();
        } else {
            search();
        }
    }

    // the map has one listener of each kind: hand it on to every cluster manager
    @Override
    public void onCameraIdle() {
        buddiesManager.onCameraIdle();
        divesManager.onCameraIdle();
        divecentersManager.onCameraIdle();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Managers are asked in turn, and the first one that handles the marker ends the check.
        return buddiesManager.onMarkerClick(marker) || divesManager.onMarkerClick(marker) || divecentersManager.onMarkerClick(marker);
    }

    /**
     * Each manager holds one kind, so every item in a cluster shares a type, and the last one read
     * gives it. The list screen then opens with all the ids.
     */
    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
        ArrayList<String> ids = new ArrayList<>();
        String type = "";
        for (MarkerItem item : cluster.getItems()) {
            ids.add(item.getId());
            type = item.getType();
        }
        openFragment(SearchResultsFragment.newInstance(type, ids), "searchresults");
        return true;
    }

    @Override
    public boolean onClusterItemClick(MarkerItem item) {
        // The click is always consumed, and an unknown type opens nothing.
        switch (item.getType()) {
            case "buddy":
                openFragment(Buddy_Found.newInstance(item.getId()), null);
                break;
            case "divesession":
                openFragment(Dive_Found.newInstance(item.getId()), null);
                break;
            case "divecenter":
                openFragment(Divecenter_Found.newInstance(item.getId()), null);
                break;
        }
        return true;
    }
}
