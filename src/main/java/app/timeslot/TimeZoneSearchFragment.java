/*
 * Shows a searchable list of time zones and passes the tapped one back through a
 * TimeZoneSelectionListener. Each change of the query text replaces the fragment's timeZones list
 * with TimeZoneUtils.getTimeZones for the trimmed, lowercased query, and the inner adapter reads
 * that field directly, so a notifyDataSetChanged is enough to show the new results. The device's
 * zone is marked in its row and scrolled to when the list first appears. Tapping a row sends that
 * zone's map to the listener, hides the keyboard and goes back.
 */
package app.timeslot;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.TimeZoneUtils;

import display.ViewUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import listeners.TimeZoneSelectionListener;

public class TimeZoneSearchFragment extends DialogFragment implements SearchView.OnQueryTextListener {
    /**
     * Replaced wholesale on each query rather than edited, so the adapter must always read this
     * field and never keep its own copy.
     */
    private ArrayList<Map<String, Object>> timeZones = new ArrayList<>();
    private TimeZoneAdapter adapter;
    private RecyclerView timeZoneList;
    private TimeZoneSelectionListener selectionListener;
    private Handler handler = new Handler();

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            // The search field may still hold focus, so the keyboard is hidden before leaving.
            LiveChatUtil.hideKeyboard(getView());
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setOnTimeZoneSelectedListener(TimeZoneSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // happens on every keystroke in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // For example, "  Asia " is looked up as "asia"; the adapter is null before onCreateView,
        // so the refresh is skipped until then.
        timeZones = TimeZoneUtils.getTimeZones(newText.trim().toLowerCase());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.time_zone, menu);
        MenuItem searchItem = menu.findItem(R.id.searchItem);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // Keeps the search field expanded instead of showing only an icon, and the unbounded max
        // width lets it fill the toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        // Zero-size layout params hide the magnifier icon while leaving it in the SearchView's
        // hierarchy.
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        SearchView.SearchAutoComplete searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTypeface(ViewUtils.getMediumTypeface());
        searchEditText.setHint(R.string.searchHint);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing rebinds the adapter to whatever list the last query left in
                // timeZones.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_zone_search, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.timeZoneTitle));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.back_icon);
        }
        if(toolbar.getNavigationIcon() != null) {
            // The navigation icon is tinted with the theme's toolbarIconColor attribute so it
            // matches the toolbar.
            toolbar.getNavigationIcon().setColorFilter(ThemeUtils.getColor(toolbar.getContext(), R.attr.toolbarIconColor), PorterDuff.Mode.SRC_ATOP);
        }
        // Fills the list before the adapter is attached, using the result for a null query.
        timeZones = TimeZoneUtils.getTimeZones(null);
        timeZoneList = view.findViewById(R.id.timeZoneList);
        adapter = new TimeZoneAdapter();
        timeZoneList.setLayoutManager(new LinearLayoutManager(getActivity()));
        timeZoneList.setAdapter(adapter);
        // Starts the list at the position TimeZoneUtils.getPosition reports for the device's zone
        // id.
        timeZoneList.scrollToPosition(TimeZoneUtils.getPosition(timeZones, TimeZone.getDefault().getID()));
        setHasOptionsMenu(true);
        return view;
    }

    class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {
        /**
         * Captured once when the adapter is created and compared case-insensitively with each
         * row's "id" entry.
         */
        String timeZoneId = TimeZone.getDefault().getID();

        @Override
        public void onBindViewHolder(TimeZoneViewHolder holder, int position) {
            holder.bind(timeZones.get(position));
        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new TimeZoneViewHolder(inflater.inflate(R.layout.time_zone_row, parent, false));
        }

        @Override
        public int getItemCount() {
            return timeZones.size();
        }

        class TimeZoneViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView gmtView;

            public TimeZoneViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.timeZoneLabel);
                nameView.setTypeface(ViewUtils.getMediumTypeface());
                gmtView = itemView.findViewById(R.id.timeZoneGmt);
                gmtView.setTypeface(ViewUtils.getMediumTypeface());
            }

            public void bind(final Map<String, Object> timeZone) {
                String name = LiveChatUtil.getString(timeZone.get("name"));
                if (timeZoneId.equalsIgnoreCase(LiveChatUtil.getString(timeZone.get("id")))) {
                    // The device's own zone is shown through the currentTimeZoneFormat string so
                    // it stands out from the others.
                    name = getString(R.string.currentTimeZoneFormat, name);
                }
                nameView.setText(name);
                gmtView.setText(LiveChatUtil.getString(timeZone.get("gmt")));
                // The click listener is set again on every bind so a recycled row reports the map
                // it now shows, not the one it was created for.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setOnTimeZoneSelectedListener must have been called before the list is
                        // shown, since this call is not guarded.
                        selectionListener.onTimeZoneSelected(timeZone);
                        LiveChatUtil.hideKeyboard(itemView);
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }
}
