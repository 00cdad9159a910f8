package com.zoho.livechat.android;

import com.zoho.livechat.android.models.Department;

/**
 * A department as the host app hears of it: its id, name and whether an operator is available.
 */
public class DepartmentSummary extends Department {

    /**
     * Adds nothing to Department; the host app sees this type instead.
     */
    public DepartmentSummary(String id, String name, boolean available) {
        super(id, name, available);
    }
}
