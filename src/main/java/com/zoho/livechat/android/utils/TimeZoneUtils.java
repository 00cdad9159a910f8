package com.zoho.livechat.android.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The time zones a visitor can pick: each a map with "id" and "tz_name" (the zone id, e.g.
 * "Asia/Kolkata"), "name" (its name and place, "India Standard Time (Kolkata)") and "gmt" (its
 * offset now, e.g. "GMT+05:30").
 */
public final class TimeZoneUtils {

    /**
     * The prefix filter drops ids outside these regions, such as "Etc/GMT+5" or "US/Eastern".
     */
    private static final String[] REGIONS = {"Africa/", "America/", "Antarctica/", "Asia/", "Atlantic/", "Australia/", "Europe/", "Indian/", "Pacific/"};

    private TimeZoneUtils() {
    }

    /** The device's time zone. */
    public static Map<String, Object> getDefaultTimeZone() {
        return describe(TimeZone.getDefault().getID());
    }

    /**
     * The zones of the world's regions by offset, then name; with a query (lower case), only
     * those whose name, zone name or offset contains it. A null or empty query gives all.
     */
    public static ArrayList<Map<String, Object>> getTimeZones(String query) {
        ArrayList<Map<String, Object>> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (!isRegionZone(id)) {
                continue;
            }
            Map<String, Object> zone = describe(id);
            // The query must already be lower case, because matches lowercases only the zone's
            // fields.
            if (query == null || query.isEmpty() || matches(zone, query)) {
                zones.add(zone);
            }
        }
        // "offset" holds the current offset in seconds, so the order changes as zones enter or
        // leave daylight time.
        zones.sort(Comparator.<Map<String, Object>>comparingInt(zone -> (Integer) zone.get("offset"))
                .thenComparing(zone -> (String) zone.get("name")));
        return zones;
    }

    /** The index of the zone with the id (ignoring case) in the list; 0 when it isn't there. */
    public static int getPosition(ArrayList<Map<String, Object>> zones, String id) {
        for (int i = 0; i < zones.size(); i++) {
            // String.valueOf turns a missing id into "null" instead of throwing.
            if (String.valueOf(zones.get(i).get("id")).equalsIgnoreCase(id)) {
                return i;
            }
        }
        // A missing id also gives 0, so callers select the first zone.
        return 0;
    }

    private static boolean isRegionZone(String id) {
        for (String region : REGIONS) {
            if (id.startsWith(region)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Map<String, Object> zone, String query) {
        for (String key : new String[]{"name", "tz_name", "gmt"}) {
            if (String.valueOf(zone.get(key)).toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> describe(String id) {
        TimeZone timeZone = TimeZone.getTimeZone(id);
        // The offset in force now, daylight saving included.
        ZoneOffset offset = ZoneId.of(id).getRules().getOffset(Instant.now());
        int seconds = offset.getTotalSeconds();
        Map<String, Object> zone = new HashMap<>();
        zone.put("id", id);
        // The last segment names the place, e.g. "America/Argentina/Buenos_Aires" gives "Buenos
        // Aires".
        String place = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
        zone.put("name", timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault()) + " (" + place + ")");
        zone.put("tz_name", id);
        // e.g. -12600 s gives "GMT-03:30": 12600 / 3600 = 3 hours and 12600 / 60 % 60 = 30
        // minutes.
        zone.put("gmt", String.format(Locale.ROOT, "GMT%s%02d:%02d", seconds < 0 ? "-" : "+", Math.abs(seconds) / 3600, Math.abs(seconds) / 60 % 60));
        // Kept as an Integer only so getTimeZones can sort by it.
        zone.put("offset", seconds);
        return zone;
    }
}
