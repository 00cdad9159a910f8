/*
 * Reads the departments from the channel settings JSON cached in the settings store and turns each
 * into a Department, optionally keeping only the available ones and those whose name holds a
 * filter.
 */
package com.zoho.livechat.android.utils;

import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import json.JsonUtils;
import preferences.SettingsStore;

/**
 * The departments of the cached channel settings ("android_channel": {"departments": [{"id",
 * "name", "status"}]}).
 */
public class DepartmentUtil {

    /**
     * Every department, available or not, with no name filter.
     */
    public static ArrayList<Department> getDepartments() {
        return getDepartments(true, null);
    }

    /**
     * With includeAll false only the available departments; a filter keeps the names that
     * contain it, ignoring case.
     */
    public static ArrayList<Department> getDepartments(boolean includeAll, String filter) {
        ArrayList<Department> departments = new ArrayList<>();
        String settings = SettingsStore.getInstance(MobilistenInitProvider.getApplication()).getPreferences().getString("android_channel", null);
        // A missing setting, a non-object channel or no "departments" list all leave the result
        // empty.
        Object channel = settings == null ? null : JsonUtils.parse(settings);
        Object list = channel instanceof Hashtable ? ((Hashtable<?, ?>) channel).get("departments") : null;
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                Hashtable<?, ?> department = (Hashtable<?, ?>) item;
                String name = LiveChatUtil.getString(department.get("name"));
                // Only the status "available", in any case, counts as available; a missing or
                // other status is unavailable.
                boolean available = "available".equalsIgnoreCase(LiveChatUtil.getString(department.get("status")));
                // An empty filter keeps every name, since any string contains "", and a missing
                // name reads as "".
                if ((includeAll || available) && (filter == null || name.toLowerCase().contains(filter.toLowerCase()))) {
                    departments.add(new Department(LiveChatUtil.getString(department.get("id")), name, available));
                }
            }
        }
        return departments;
    }
}
