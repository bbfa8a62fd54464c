/*
 * Feeds an expandable search-results list in which every group holds the same kind of result,
 * chosen by a type string given at construction rather than by group position. Headers are titles
 * whose child rows live in a map under the same title. The type decides both how each Row is drawn
 * (diver, diving session or diving center) and which detail fragment a tap opens. A tap first
 * checks the stored login token and prompts for login when it is empty; the context is cast to
 * HomeActivity, so it must be that activity.
 */
package link.bfast.openyourdive.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;
import link.bfast.openyourdive.actions.search.resultsfragments.Buddy_Found;
import link.bfast.openyourdive.actions.search.resultsfragments.Dive_Found;
import link.bfast.openyourdive.actions.search.resultsfragments.Divecenter_Found;
import link.bfast.openyourdive.data.model.Row;
import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.data.model.diver.DiverAlt;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.utils.SessionManager;

public class ExpandableUniqueListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * One of "buddy", "divesession" or "divecenter" selects both display and click target for all
     * groups; any other value leaves rows unfilled and makes a tap only pop the back stack.
     */
    private String type;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<Row>> _listDataChild;
    /**
     * Login state source, queried on each child tap rather than when the adapter is created.
     */
    private SessionManager session;

    public ExpandableUniqueListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<Row>> listChildData, String _type) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        session = new SessionManager(_context);
        type = _type;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group's header title and uses it as the key into the child map; a header
        // title with no matching key has no children to return.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Row row = (Row) getChild(groupPosition, childPosition);

        DiverAlt buddy = null;
        DivingCenter divingCenter = null;
        DivingSession divingSession = null;

        // Only the first non-null item in the order diver, diving center, diving session is kept;
        // the type still decides which of them the display code expects.
        if (row.getDiver() != null) {
            buddy = row.getDiver();
        }
        else if (row.getDivingCenter() != null) {
            divingCenter = row.getDivingCenter();
        }
        else if (row.getDivingSession() != null) {
            divingSession = row.getDivingSession();
        }

        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated anew for each child with convertView ignored, so a listener is never reused
        // across different Rows.
        convertView = infalInflater.inflate(R.layout.buddies_result_item, null);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No token means no session; the user is asked to log in and no result is opened.
                if(session.getToken().equals("")) {
                    new AlertDialog.Builder(_context)
                            .setIcon(R.drawable.newlogobleu)
                            .setTitle(R.string.login_required_title)
                            .setMessage(R.string.login_required_dialog)
                            .setPositiveButton(R.string.yes_answer, new DialogInterface.OnClickListener() {
                                // On acceptance HomeActivity is told to run activateDisabler and
                                // then clickDisabler.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((HomeActivity) _context).activateDisabler();
                                    ((HomeActivity) _context).clickDisabler();
                                }
                            })
                            .setNegativeButton(R.string.no_answer, null)
                            .show();
                }
                else {
                    ((HomeActivity) _context).getSupportFragmentManager().popBackStack();

                    // The type string, not the group position, picks the fragment and the Row
                    // getter for its ID; popping happens before this switch, so it runs even when
                    // no case matches.
                    switch (type) {
                        case "buddy":
                            ((HomeActivity) _context).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container_search, Buddy_Found.newInstance(row.getDiver().get_id()))
                                    .addToBackStack(null)
                                    .commit();
                            break;
                        case "divesession":
                            ((HomeActivity) _context).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container_search, Dive_Found.newInstance(row.getDivingSession().get_id()))
                                    .addToBackStack(null)
                                    .commit();
                            break;
                        case "divecenter":
                            ((HomeActivity) _context).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container_search, Divecenter_Found.newInstance(row.getDivingCenter().get_id()))
                                    .addToBackStack(null)
                                    .commit();
                            break;
                    }
                }
            }
        });

        // Picture base URL: BASE_URL with its final character removed, followed by the picture
        // path.
        String logopath = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);

        TextView mainName = convertView.findViewById(R.id.buddy_name_text);
        TextView complText = convertView.findViewById(R.id.buddy_loc_text);

        ImageView image = convertView.findViewById(R.id.buddy_image);

        // Same type string selects the fields to show; for a Row whose item doesn't match the
        // type, the matching local stays null and the text is left as inflated.
        switch (type) {
            case "buddy":
                if(mainName != null) {
                    if(buddy != null) {
                        // First name and the initial of a non-empty last name; city and country go
                        // through the comma format resource.
                        mainName.setText(_context.getResources().getString(R.string.onespacebetween, buddy.getFirstname(), buddy.getLastname().isEmpty() ? "" : buddy.getLastname().substring(0, 1)));
                        complText.setText(_context.getResources().getString(R.string.onecommaonespacebetween, buddy.getCity(), buddy.getCountry()));
                    }

                    // Left empty when no picture is present, so the gender icon is used instead of
                    // a remote load.
                    String picturePath = "";

                    if(buddy != null) {
                        if (buddy.getPicture() != null) {
                            picturePath = buddy.getPicture().getPath();
                        }
                    }

                    image.setVisibility(View.VISIBLE);

                    if (!picturePath.equals("")) {
                        Glide.with(convertView)
                                .load(logopath + picturePath)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                .into(image);
                    } else {
                        if (buddy!= null) {
                            // Exact match on "m" loads the male icon; every other value, including
                            // an empty one, loads the female icon.
                            if (buddy.getGender().equals("m")) {
                                Glide.with(convertView)
                                        .load(R.drawable.malicone)
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                        .into(image);
                            } else {
                                Glide.with(convertView)
                                        .load(R.drawable.femalicone)
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                        .into(image);
                            }
                        }
                    }
                }
                break;
            case "divesession":
                if(mainName != null && divingSession != null) {
                    mainName.setText(divingSession.getName());
                    complText.setText(divingSession.getCity());
                }
                // Session rows hide the image while keeping its layout space.
                image.setVisibility(View.INVISIBLE);
                break;
            case "divecenter":
                if(mainName != null) {
                    if(divingCenter != null) {
                        mainName.setText(divingCenter.getName());
                        complText.setText(_context.getResources().getString(R.string.onecommaonespacebetween, divingCenter.getCity(), divingCenter.getCountry()));
                    }

                    String picturePath = "";

                    if(divingCenter != null) {
                        // Every picture is visited and the path overwritten, so the last non-null
                        // entry wins; for [a, b] the path of b is shown.
                        for (int i = 0; i < divingCenter.getPictures().size(); i++) {
                            if (divingCenter.getPictures().get(i) != null)
                                picturePath = divingCenter.getPictures().get(i).getPath();
                        }
                    }

                    image.setVisibility(View.VISIBLE);

                    // When no picture path is found the image view stays visible but nothing is
                    // loaded into it here.
                    if (!picturePath.equals("")) {
                        Glide.with(convertView)
                                .load(logopath + picturePath)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                .into(image);
                    }
                }
                break;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the Row list stored under the group's header title; used both by the list and by
        // the group header text.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        // Header views are recycled: the layout is inflated only when no convertView is passed in.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.result_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // Bold and text are reapplied on each bind because a recycled header still carries its
        // earlier state.
        lblListHeader.setText(_context.getResources().getString(R.string.onecolon, headerTitle));

        TextView nbResultsTextView = convertView.findViewById(R.id.nb_results_text);
        nbResultsTextView.setTypeface(nbResultsTextView.getTypeface(), Typeface.BOLD);
        // The count argument comes from getChildrenCount, so the header always matches the number
        // of rows under it.
        nbResultsTextView.setText(_context.getResources().getString(R.string.onespacebetweennumbers, getChildrenCount(groupPosition), _context.getString(R.string.x_results)));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because child IDs are positions, not values tied to a Row.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
