package models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The time slots of one date in the time-slot picker, e.g. "05/03/2024" with "10:00 am" and
 * "10:30 am".
 */
public class TimeSlotGroup {
    private final String date;
    /**
     * getSlots returns this list itself, so changes a caller makes show up in the group.
     */
    private final List<String> slots = new ArrayList<>();

    /** slots is the card's JSON array of slot texts; null entries are left out. */
    public TimeSlotGroup(String date, JsonArray slots) {
        this.date = date;
        for (JsonElement slot : slots) {
            if (slot != null && !slot.isJsonNull()) {
                // Numbers and booleans are kept as their text. An object entry throws.
                this.slots.add(slot.getAsString());
            }
        }
    }

    public String getDate() {
        return date;
    }

    public List<String> getSlots() {
        return slots;
    }
}
