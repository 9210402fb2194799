/*
 * Describes one analytics event: a name, a formatted timestamp, a fixed "android" source, and meta
 * and metrics maps that callers fill after construction.
 */
package in.melverio.egate.data;

import in.melverio.egate.utils.ApiClient;

import java.util.TreeMap;

import org.joda.time.DateTime;

public class Event {
    public String name;
    public String source = "android";
    public String ts;
    public TreeMap<String, Object> meta = new TreeMap<>();
    public TreeMap<String, Object> metrics = new TreeMap<>();

    public Event() {
    }

    public Event(String name, DateTime dt) {
        this.name = name;
        this.ts = ApiClient.DT_FORMATTER.print(dt);
    }

    public Event(String name) {
        this(name, new DateTime());
    }
}
