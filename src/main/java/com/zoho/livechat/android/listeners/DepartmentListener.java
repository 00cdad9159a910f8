package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.DepartmentSummary;

import java.util.ArrayList;

/**
 * Hears the departments the host app asked for, with their availability.
 */
public interface DepartmentListener {
    /**
     * Called with the departments asked for, each carrying whether it is available.
     */
    void onSuccess(ArrayList<DepartmentSummary> departments);
}
