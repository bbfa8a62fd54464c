/*
 * Shows up to three best dive sites for the id passed through newInstance, under a header with a
 * name and a location. onCreate reads the arguments. onCreateView binds three site slots, hides
 * them and their separators, and starts getBestDives. When the asynchronous response succeeds,
 * refreshDataDisplay fills the slots in list order. It reveals a slot and its separator only when
 * that many entries exist, and loads pictures with Glide. The close button pops the back stack.
 */
package link.bfast.openyourdive.actions.account.myactivities.profiles;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.data.model.apiresults.BestDive;
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.ErrorUtils;
import link.bfast.openyourdive.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BestDivesFragment extends Fragment implements View.OnClickListener {

    /**
     * Separator before the third slot; made visible only when a third entry exists.
     */
    private View thirdsep;

    private TextView site_name_1;
    private TextView site_name_2;
    private TextView site_name_3;
    private TextView site_description_1;
    private TextView site_description_2;
    private TextView site_description_3;
    private LinearLayout site_texts_1;
    private LinearLayout site_texts_2;
    private LinearLayout site_texts_3;
    private ImageView site_image_1;
    private ImageView site_image_2;
    private ImageView site_image_3;

    /**
     * Separator before the second slot; made visible only when a second entry exists.
     */
    private View secondsep;
    private Context context;
    /**
     * Created in onCreateView, which must run before the response callback appends to it.
     */
    private List<BestDive> bestDives;
    private FragmentManager newFragmentManager;

    /**
     * id selects which dives to fetch; name and location fill the header texts.
     */
    private String id;
    private String name;
    private String location;

    public BestDivesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle saveInstanceState) {
        final View view = inflater.inflate(R.layout.best_dives, container, false);
        if (view == null) {
            return null;
        }
        TextView dc_name_text;
        TextView dc_loc_text;
        ImageView close_btn;
        TextView bestdive_label;

        dc_name_text = view.findViewById(R.id.dc_name_text);
        dc_loc_text = view.findViewById(R.id.dc_loc_text);

        close_btn = view.findViewById(R.id.close_btn);
        site_name_1 = view.findViewById(R.id.site_name_1);
        site_name_2 = view.findViewById(R.id.site_name_2);
        site_name_3 = view.findViewById(R.id.site_name_3);
        site_description_1 = view.findViewById(R.id.site_description_1);
        site_description_2 = view.findViewById(R.id.site_description_2);
        site_description_3 = view.findViewById(R.id.site_description_3);

        site_image_1 = view.findViewById(R.id.site_image_1);
        site_image_2 = view.findViewById(R.id.site_image_2);
        site_image_3 = view.findViewById(R.id.site_image_3);

        site_texts_1 = view.findViewById(R.id.site_texts_1);
        site_texts_2 = view.findViewById(R.id.site_texts_2);
        site_texts_3 = view.findViewById(R.id.site_texts_3);

        thirdsep = view.findViewById(R.id.thirdsep);
        secondsep = view.findViewById(R.id.secondsep);

        bestdive_label = view.findViewById(R.id.bestdive_label);
        // Keeps each view's current typeface and only adds bold.
        dc_name_text.setTypeface(dc_name_text.getTypeface(), Typeface.BOLD);
        site_name_1.setTypeface(site_name_1.getTypeface(), Typeface.BOLD);
        site_name_2.setTypeface(site_name_2.getTypeface(), Typeface.BOLD);
        site_name_3.setTypeface(site_name_3.getTypeface(), Typeface.BOLD);
        bestdive_label.setTypeface(bestdive_label.getTypeface(), Typeface.BOLD);

        close_btn.setOnClickListener(this);

        dc_name_text.setText(name);
        dc_loc_text.setText(location);
        // A new empty list on each view creation, so a rebuilt view starts empty and fetches
        // again.
        bestDives = new ArrayList<>();

        // The slots and separators start INVISIBLE, so they keep their layout space while results
        // load.
        thirdsep.setVisibility(View.INVISIBLE);

        secondsep.setVisibility(View.INVISIBLE);

        site_texts_3.setVisibility(View.INVISIBLE);
        site_texts_2.setVisibility(View.INVISIBLE);
        site_texts_1.setVisibility(View.INVISIBLE);

        getBestDives();

        return view;
    }

    /**
     * Bundles id, name and location for onCreate to read; a fragment built with the bare
     * constructor has no arguments.
     */
    public static BestDivesFragment newInstance(String id, String name, String location) {

        BestDivesFragment fragment = new BestDivesFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putString("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to empty strings.
        id = getArguments().getString("id", "");
        name = getArguments().getString("name", "");
        location = getArguments().getString("location", "");
    }

    @Override
    public void onAttach(Context context) {
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            // Closes this screen by returning to the previous back stack entry.
            newFragmentManager.popBackStack();
        }
    }

    public void getBestDives() {
        APIService service = ServiceGenerator.createService(APIService.class);
        SessionManager sessionManager = new SessionManager(context);
        // Uses the Bearer token from the stored session; the response body is the list of best
        // dives for id.
        Call<List<BestDive>> call = service.getBestDives(id, "Bearer " + sessionManager.getToken(), "application/json");
        call.enqueue(new Callback<List<BestDive>>() {
            @Override
            public void onResponse(Call<List<BestDive>> call,
                                   Response<List<BestDive>> response) {
                // The response can arrive after the fragment has been removed; then the view
                // updates and Glide calls are skipped.
                if (!isAdded()) return;
                Log.d("DEBUG", "response.raw" + response.raw());

                if (response.isSuccessful()) {
                    // Appends to whatever the list already holds before redrawing.
                    bestDives.addAll(response.body());
                    refreshDataDisplay();
                } else {
                    Toast.makeText(context, R.string.gest_bestdives_req_fail, Toast.LENGTH_SHORT).show();
                    ErrorUtils.onResponseNotSuccessful(response, context);
                }
            }

            @Override
            public void onFailure(Call<List<BestDive>> call, Throwable t) {
                ErrorUtils.onFailure(context, t.getMessage());
            }
        });
    }

    public void refreshDataDisplay() {
        // Drops the last character of BASE_URL so that a picture path can be joined directly to
        // it.
        String dest = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        // Nested checks fill the slots in order. With 0 entries, all slots stay hidden. With 2
        // entries, slots 1 and 2 and secondsep are shown, while slot 3 and thirdsep stay
        // invisible. Entries past the third are not shown.
        if (bestDives.size() > 0) {
            site_name_1.setText(bestDives.get(0).getName());
            site_description_1.setText(bestDives.get(0).getDescription());
            site_texts_1.setVisibility(View.VISIBLE);

            // A picture is loaded only when it exists and has a non-empty path; otherwise the
            // image view is left unchanged.
            if (bestDives.get(0).getPicture() != null && !bestDives.get(0).getPicture().getPath().equals("")) {
                // The Glide request is tied to this fragment and uses AUTOMATIC disk caching.
                Glide.with(this).load(dest + bestDives.get(0).getPicture().getPath()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(site_image_1);
            }

            if (bestDives.size() > 1) {
                site_name_2.setText(bestDives.get(1).getName());
                site_description_2.setText(bestDives.get(1).getDescription());
                site_texts_2.setVisibility(View.VISIBLE);
                secondsep.setVisibility(View.VISIBLE);

                if (bestDives.get(1).getPicture() != null && !bestDives.get(1).getPicture().getPath().equals("")) {
                    Glide.with(this).load(dest + bestDives.get(1).getPicture().getPath()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(site_image_2);
                }

                if (bestDives.size() > 2) {
                    site_name_3.setText(bestDives.get(2).getName());
                    site_description_3.setText(bestDives.get(2).getDescription());
                    site_texts_3.setVisibility(View.VISIBLE);
                    thirdsep.setVisibility(View.VISIBLE);

                    if (bestDives.get(2).getPicture() != null && !bestDives.get(2).getPicture().getPath().equals("")) {
                        Glide.with(this).load(dest + bestDives.get(2).getPicture().getPath()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(site_image_3);
                    }
                }
            }
        }
    }
}
