package com.zoho.livechat.android;

/**
 * A department as the host app hears of it: its id, name and whether an operator is available.
 */
public class DepartmentSummary {

    private final String id;
    private final String name;
    private final boolean available;

    public DepartmentSummary(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
