/*
 * Carries one audit entry: an action, a formatted timestamp, an object id as text, a visibility
 * and extra key-value data. The shorter constructors fill in the current time, and an object id of
 * null where none is given.
 */
package in.melverio.egate.data;

import in.melverio.egate.utils.ApiClient;

import java.util.TreeMap;

import org.joda.time.DateTime;

public class AuditLog {
    public String action;
    public String ts;
    public String objId;
    public String visibility = "";
    public TreeMap<String, Object> extra = new TreeMap<>();

    public AuditLog() {
    }

    public AuditLog(String action, DateTime dt, Long objectId, String visibility, TreeMap<String, Object> extra) {
        this.action = action;
        this.ts = ApiClient.DT_FORMATTER.print(dt);
        // A null id is stored as an empty string, not null.
        this.objId = (objectId == null) ? "" : objectId.toString();
        this.visibility = visibility;
        // Passing null keeps the default empty TreeMap, so extra is never null after construction.
        if (extra != null) {
            this.extra = extra;
        }
    }

    public AuditLog(String action, String visibility) {
        // The null argument resolves to the Long overload, so this stamps the current time with no
        // object id.
        this(action, null, visibility);
    }

    public AuditLog(String action, Long objectId, String visibility) {
        this(action, new DateTime(), objectId, visibility, null);
    }

    public AuditLog(String action, Long objectId, String visibility, TreeMap<String, Object> extra) {
        this(action, new DateTime(), objectId, visibility, extra);
    }
}
