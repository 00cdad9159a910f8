package app.timeslot;

import listeners.ActionCallback;

/**
 * The picker an input card opens: the time-slot picker, whose result goes to the callback.
 */
public class ActionFragment extends TimeSlotFragment {

    /**
     * The callback becomes the slot listener, so it gets the chosen slot.
     */
    public void setActionCallback(ActionCallback callback) {
        setOnSlotSelectedListener(callback);
    }
}
