/*
 * Shows a dialog screen that lists time slots parsed from a message card's JSON metadata and
 * reports the chosen slot through an ActionCallback. onCreateView inflates the views and installs
 * the toolbar as the activity's action bar. onActivityCreated then reads the "data" argument into
 * an input card, groups its slots for SlotAdapter and, when the card asks for it, shows a
 * time-zone row that opens TimeZoneSearchFragment. Pressing the submit menu item makes
 * onOptionsItemSelected combine selectedDate, selectedTime and timeZoneInfo into a display string
 * and a JSON payload, hand both to the callback and go back.
 */
package app.timeslot;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.CustomTypefaceSpan;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.TimeZoneUtils;

import display.ViewUtils;
import json.GsonProvider;
import json.JsonUtils;
import parsing.GsonHelper;

import imagepager.SlotAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import listeners.ActionCallback;
import listeners.TimeZoneSelectionListener;
import models.TimeSlotGroup;

public class TimeSlotFragment extends DialogFragment {
    private Toolbar toolbar;
    private RecyclerView slotList;
    private SlotAdapter slotAdapter;
    private RelativeLayout timeZoneLayout;
    TextView timeZoneLabel, gmtLabel;
    private ActionCallback slotCallback;
    /**
     * Holds the "gmt", "name" and "tz_name" entries read here; it starts as the device default and
     * is replaced whenever the search dialog reports a new zone.
     */
    private Map<String, Object> timeZoneInfo;
    /**
     * For WidgetTimeslots the date is today's, set in onActivityCreated; otherwise both are filled
     * from the adapter's selection at submit time.
     */
    private String selectedDate, selectedTime;
    /**
     * Stays null unless onActivityCreated finds an input card in the arguments.
     */
    private Message.Meta.InputCard inputCard;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Submit goes ahead only if date and time are already set or the adapter holds a non-empty
        // selection; otherwise the item falls through to the default handling at the end.
        if(id == R.id.timeSlotSubmit && ((selectedDate != null && selectedTime != null) || (slotAdapter != null && slotAdapter.getSelectedSlot().length() > 0))) {
            Hashtable hashtable = new Hashtable();
            // The "tz" entry is added only when the card asks for a time zone. In that case
            // timeZoneInfo was set in onActivityCreated or by the search dialog.
            if(Boolean.TRUE.equals(inputCard.isTimeZone())) {
                hashtable.put("tz", LiveChatUtil.getString(timeZoneInfo.get("gmt")));
            }
            if (slotAdapter != null && slotAdapter.getSelectedSlot().length() > 0) {
                // the adapter's selection holds the date and the time separated by a space
                String[] pairs = slotAdapter.getSelectedSlot().split(" ", 2);
                // For WidgetTimeslots the date part is ignored, and selectedDate keeps today's
                // date set in onActivityCreated.
                if(inputCard.getType() != Message.MessageType.WidgetTimeslots) {
                    selectedDate = pairs[0];
                }
                // The split limit of 2 keeps a time that itself has a space whole, so "<date>
                // 10:30 am" gives "<date>" and "10:30 am"; this relies on the selection containing
                // a space.
                selectedTime = pairs[1];
            }
            // The display text and the payload differ only in case: for a time "10:30 am" the
            // payload slot stays "10:30 am" while the display shows "10:30 AM", prefixed by the
            // date for types other than WidgetTimeslots.
            String slot;
            if(inputCard.getType() == Message.MessageType.WidgetTimeslots) {
                hashtable.put("slot", selectedTime);
                slot = selectedTime.toUpperCase();
            } else {
                hashtable.put("slot", selectedDate + " " + selectedTime);
                slot = selectedDate + " " + selectedTime.toUpperCase();
            }
            if(Boolean.TRUE.equals(inputCard.isTimeZone())) {
                // The display gets the zone's "tz_name", e.g. "<date> 10:30 AM, <tz_name>",
                // whereas the payload's "tz" entry carries the "gmt" value.
                slot += ", "+LiveChatUtil.getString(timeZoneInfo.get("tz_name"));
            }
            // The listener set through setOnSlotSelectedListener must exist by now, since it is
            // called without a check.
            slotCallback.onAction(slot, inputCard.getType(), JsonUtils.toJson(hashtable), null);
            getActivity().onBackPressed();
            return true;
        } else if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it happens right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Must be called before the user can submit; the submit path calls this callback
     * unconditionally.
     */
    public void setOnSlotSelectedListener(ActionCallback slotCallback) {
        this.slotCallback = slotCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The "data" argument is expected to be a JSON Message.Meta; with no arguments or no
            // input card the list gets no adapter and the time-zone row keeps its layout default.
            Message.Meta meta = GsonHelper.fromJson(GsonProvider.getGson(), args.getString("data"), Message.Meta.class);
            if(meta != null && meta.getInputCard() != null) {
                inputCard = meta.getInputCard();
                String title = inputCard.getLabel();
                if (title == null) {
                    toolbar.setTitle(R.string.timeSlotTitle);
                } else {
                    toolbar.setTitle(title);
                }
                ((TextView) toolbar.getChildAt(0)).setTypeface(ViewUtils.getMediumTypeface());
                ArrayList<TimeSlotGroup> slotItems = new ArrayList<>();
                if(inputCard.getType() == Message.MessageType.WidgetTimeslots) {
                    // Today's date formatted as dd/MM/yyyy in the default locale becomes both the
                    // only group header and the date kept for submit.
                    selectedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                    if(inputCard.getTimeSlots() != null && inputCard.getTimeSlots().isJsonArray()) {
                        slotItems.add(new TimeSlotGroup(selectedDate, inputCard.getTimeSlots().getAsJsonArray()));
                    }
                } else {
                    // Non-widget cards carry an object keyed by date, each value an array of
                    // times, and get one group per entry in the object's iteration order.
                    if(inputCard.getTimeSlots() != null && inputCard.getTimeSlots().isJsonObject()) {
                        for(Map.Entry<String, JsonElement> slotDate: inputCard.getTimeSlots().getAsJsonObject().entrySet()) {
                            // Gson's getAsJsonArray throws if a date's value is not an array.
                            slotItems.add(new TimeSlotGroup(slotDate.getKey(), slotDate.getValue().getAsJsonArray()));
                        }
                    }
                }
                // The list is empty when timeSlots is missing or has the wrong shape for the card
                // type.
                slotAdapter = new SlotAdapter(slotItems);
                slotList.setLayoutManager(new LinearLayoutManager(getContext()));
                slotList.setAdapter(slotAdapter);
                if (Boolean.TRUE.equals(inputCard.isTimeZone())) {
                    timeZoneLayout.setVisibility(View.VISIBLE);
                    timeZoneLabel.setText(R.string.timeZoneTitle);
                    timeZoneInfo = TimeZoneUtils.getDefaultTimeZone();
                    gmtLabel.setText(LiveChatUtil.getString(timeZoneInfo.get("gmt")) + " "+ LiveChatUtil.getString(timeZoneInfo.get("name")));
                    timeZoneLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The search screen is added over android.R.id.content and pushed onto
                            // the back stack, so going back from it returns here.
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            TimeZoneSearchFragment fragment = new TimeZoneSearchFragment();
                            fragment.setOnTimeZoneSelectedListener(new TimeZoneSelectionListener() {
                                @Override
                                public void onTimeZoneSelected(Map<String, Object> timeZone) {
                                    // Replacing timeZoneInfo here means the next submit uses the
                                    // new zone's "gmt" and "tz_name".
                                    timeZoneInfo = timeZone;
                                    gmtLabel.setText(LiveChatUtil.getString(timeZone.get("gmt")) + " "+ LiveChatUtil.getString(timeZone.get("name")));
                                }
                            });
                            fm.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                        }
                    });
                } else {
                    timeZoneLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items contributed by the activity or other fragments before this
        // screen's menu is inflated.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.time_slot, menu);
        CustomTypefaceSpan mediumTypefaceSpan = new CustomTypefaceSpan(ViewUtils.getMediumTypeface());
        if (getContext() != null) {
            SpannableString s = new SpannableString(getContext().getString(R.string.timeSlotSubmit));
            s.setSpan(mediumTypefaceSpan, 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Assumes the submit entry is the first item of the time_slot menu.
            menu.getItem(0).setTitle(s);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_slot_picker, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        // 7dp of elevation converted to pixels.
        toolbar.setElevation(ViewUtils.dpToPx(7f));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // With the toolbar as the support action bar, the close icon is delivered to
        // onOptionsItemSelected as android.R.id.home.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.close_icon);
        }
        timeZoneLayout = view.findViewById(R.id.timeZoneLayout);
        timeZoneLabel = view.findViewById(R.id.timeZoneLabel);
        timeZoneLabel.setTypeface(ViewUtils.getMediumTypeface());
        gmtLabel = view.findViewById(R.id.selectedTimeZone);
        gmtLabel.setTypeface(ViewUtils.getMediumTypeface());
        slotList = view.findViewById(R.id.timeSlotList);
        // This flag is needed so the fragment receives the onCreateOptionsMenu and onOptionsItemSelected callbacks.
        setHasOptionsMenu(true);
        return view;
    }
}
