/*
 * Shows one row per date of the time-slot picker and fills each row's FlowLayout with chips for
 * that date's slots. The picked slot lives in the adapter as a date and a time shared by all rows.
 * A chip tap sets or clears that pair and rebinds every row, so only the matching chip stays
 * selected. getSelectedSlot reads the pair back for the caller.
 */
package imagepager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;

import display.ViewUtils;
import models.TimeSlotGroup;

/**
 * The dates of the time-slot picker, each with its slots as tappable chips; one slot of all the
 * dates can be picked at a time, and a tap on the picked one drops it.
 */
public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.GroupHolder> {

    private final ArrayList<TimeSlotGroup> groups;
    /**
     * Both fields are null when nothing is picked, and a chip tap always sets or clears them
     * together.
     */
    private String selectedDate;
    private String selectedTime;

    public SlotAdapter(ArrayList<TimeSlotGroup> groups) {
        this.groups = groups;
    }

    /** The picked slot as its date and time separated by a space, e.g. "05/03/2024 10:30 am"; "" for none. */
    public String getSelectedSlot() {
        // Only selectedTime is checked, which holds because the two fields always change together.
        return selectedTime == null ? "" : selectedDate + " " + selectedTime;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_slot_group, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        TimeSlotGroup group = groups.get(position);
        holder.dateText.setText(group.getDate());
        // Rows are recycled, so the chips of a previously bound date must be removed before this
        // date's chips are added.
        holder.slotsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (String slot : group.getSlots()) {
            TextView chip = (TextView) inflater.inflate(R.layout.time_slot_item, holder.slotsLayout, false);
            chip.setText(slot.toUpperCase());
            chip.setTypeface(ViewUtils.getRegularTypeface());
            // Date and time must both match, since the same time can appear under several dates.
            chip.setSelected(group.getDate().equals(selectedDate) && slot.equals(selectedTime));
            chip.setOnClickListener(v -> {
                // The selected state was set from the adapter's pair at bind time, so a tap on the
                // picked chip clears the pick.
                if (v.isSelected()) {
                    selectedDate = null;
                    selectedTime = null;
                } else {
                    selectedDate = group.getDate();
                    selectedTime = slot;
                }
                // All rows are rebound rather than one, because the previously picked chip may sit
                // under any other date.
                notifyDataSetChanged();
            });
            holder.slotsLayout.addView(chip);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final FlowLayout slotsLayout;

        GroupHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.slotDate);
            dateText.setTypeface(ViewUtils.getMediumTypeface());
            slotsLayout = itemView.findViewById(R.id.slotChips);
        }
    }
}
