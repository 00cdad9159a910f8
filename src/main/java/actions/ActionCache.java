package actions;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The client actions started from display cards while the app runs: a list of one-entry tables,
 * message id to its action record (com.zoho.livechat.android.ClientActionRecord). The rows read
 * it when they bind, so an action's state outlives the row's rebinding. Used on the main thread.
 */
public class ActionCache {

    /**
     * Static, so the list lasts as long as the process rather than a screen, and stays null until
     * setActions gives one.
     */
    private static ArrayList<Hashtable> actions;

    /** The list (the one kept, so changes to it need no setActions); null before the first action. */
    public static ArrayList<Hashtable> getActions() {
        return actions;
    }

    /** Keeps the list; null forgets every action. */
    public static void setActions(ArrayList<Hashtable> list) {
        actions = list;
    }
}
