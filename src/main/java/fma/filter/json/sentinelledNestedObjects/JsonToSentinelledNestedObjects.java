/*
 * Compiles parsed JSON (maps, lists, strings and other scalars) into FMA term text, walking the
 * tree once from a constructor. During that walk it records in locationMap the location path of
 * each object with an _id. It also tracks the largest numeric id, so the noCid fresh-id counter
 * starts past every numeric id in use. The getters only return the results of that single walk.
 */
package fma.filter.json.sentinelledNestedObjects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles a JSON model (one root object or an array of root objects) into an FMA term of
 * sentinelled nested objects: an object is {@code < OID : noCid | prop("k") = VALUE, ... >}, and
 * an array of objects is a store {@code 0 |-> o1 1 |-> o2 ... N |-> sentinel}.
 *
 */
public class JsonToSentinelledNestedObjects {

    /** Class id of the objects of a JSON model, which have no class. */
    public static String NO_CID = "noCid";

    private String resourceTerm;
    private Map<String, String> locationMap = new LinkedHashMap<String, String>();
    private Map<String, Integer> freshId = new LinkedHashMap<String, Integer>();
    private int maxOid = -1;

    public JsonToSentinelledNestedObjects(Map<String, Object> json) {
        resourceTerm = compileObject(json, "idx(0)");
        // a wrapper's own freshId counts too
        Object wrapperFreshId = json.get("freshId");
        // Example: numeric ids 1 and 3 with a wrapper freshId of 2 give max(4, 2) = 4; a freshId
        // that is not an Integer counts as 0.
        freshId.put(NO_CID, Math.max(maxOid + 1, wrapperFreshId instanceof Integer ? (Integer)wrapperFreshId : 0));
    }

    public JsonToSentinelledNestedObjects(List<Map<String, Object>> json) {
        resourceTerm = compileStore(json, "");
        // With no numeric id, maxOid stays -1 and the counter starts at 0.
        freshId.put(NO_CID, maxOid + 1);
    }

    private String compileStore(List<?> objects, String location) {
        StringBuilder term = new StringBuilder();
        int i = 0;
        for (Object o : objects) {
            // Top-level entries get the locations idx(0), idx(1) and so on, because trim drops the
            // leading blank when the outer location is empty.
            term.append(i).append(" |-> ").append(compileObject(asMap(o), (location + " idx(" + i + ")").trim()));
            term.append(' ');
            i++;
        }
        // The sentinel's index is the number of objects, so an empty list gives "0 |-> sentinel".
        return term.append(i).append(" |-> sentinel").toString();
    }

    private String compileObject(Map<String, Object> json, String location) {
        String oid = "noOid";
        Object id = json.get("_id");
        if (id != null) {
            oid = oid(id);
            locationMap.put(oid, location);
        }
        StringBuilder props = new StringBuilder();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getKey().equals("_id")) {
                continue;
            }
            if (props.length() > 0) {
                props.append(", ");
            }
            String prop = "prop(" + quote(e.getKey()) + ")";
            // Locations grow by the property and then the index, e.g. "idx(0) prop(\"kids\")
            // idx(1)"; properties keep the map's iteration order.
            props.append(prop).append(" = ").append(compileValue(e.getValue(), location + " " + prop));
        }
        return "< " + oid + " : noCid | " + (props.length() == 0 ? "noProps" : props) + " >";
    }

    private String compileValue(Object value, String location) {
        if (value instanceof Map) {
            Map<String, Object> map = asMap(value);
            // A map holding $oid is a reference, not a nested object.
            if (map.containsKey("$oid")) {
                return "val(" + oid(map) + ")";
            }
            return compileObject(map, location);
        }
        if (value instanceof List) {
            List<?> list = (List<?>)value;
            if (list.isEmpty()) {
                return "(0 |-> sentinel)";
            }
            // Only the first element decides the list's shape. If it holds $oid, the whole array
            // becomes a vals(...) list of references; otherwise it becomes a parenthesized store
            // of nested objects.
            if (asMap(list.get(0)).containsKey("$oid")) {
                StringBuilder vals = new StringBuilder();
                for (Object o : list) {
                    vals.append(vals.length() == 0 ? "" : " ").append(compileValue(o, location));
                }
                return "vals(" + vals + ")";
            }
            return "(" + compileStore(list, location) + ")";
        }
        if (value instanceof String) {
            return "val(" + quote((String)value) + ")";
        }
        // Non-string scalars use toString with E lowered, so 1.0E10 becomes 1.0e10 and true stays
        // true.
        return "val(" + value.toString().replace("E", "e") + ")";
    }

    /** An id is a number, a numeric or other string, or a {"$oid": ...} map. */
    private String oid(Object id) {
        if (id instanceof Map) {
            id = asMap(id).get("$oid");
        }
        String text = id.toString();
        // An id of digits only becomes a numeric oid and raises maxOid; a digit string beyond the
        // int range makes parseInt throw NumberFormatException. Any other id is quoted.
        if (text.matches("\\d+")) {
            maxOid = Math.max(maxOid, Integer.parseInt(text));
            return "oid(noCid, " + text + ")";
        }
        return "oid(noCid, " + quote(text) + ")";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>)o;
    }

    static String quote(String s) {
        // Backslash is escaped first so the escapes added for quotes and line breaks are not
        // doubled.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    public String getResourceTerm() {
        return resourceTerm;
    }

    public Map<String, String> getLocationMap() {
        return locationMap;
    }

    public Map<String, Integer> getFreshId() {
        return freshId;
    }
}
