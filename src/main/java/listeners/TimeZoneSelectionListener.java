package listeners;

import java.util.Map;

/**
 * Told of the time zone picked in the time-zone list: a map with "id", "name", "tz_name" and
 * "gmt" (e.g. "GMT+05:30").
 */
public interface TimeZoneSelectionListener {
    /**
     * The map holds the keys listed above. Its values are typed Object, so readers cast each one.
     */
    void onTimeZoneSelected(Map<String, Object> timeZone);
}
