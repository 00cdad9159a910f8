package com.zoho.livechat.android.models;

/**
 * A department of the host app's portal, as the cached channel settings list it.
 */
public class Department {

    private final String id;
    private final String name;
    /**
     * Availability as of the cached channel settings, not fetched when read.
     */
    private final boolean available;

    /**
     * All three values are fixed at construction; there are no setters.
     */
    public Department(String id, String name, boolean available) {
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
