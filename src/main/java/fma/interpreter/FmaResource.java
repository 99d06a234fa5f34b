/*
 * Base for model wrappers: each subclass compiles a model and fills the resource term, the
 * OID-to-location map and the fresh-id counters. The two render methods turn those maps into Maude
 * map syntax. The default maps keep insertion order.
 */
package fma.interpreter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for FMA model wrappers
 * 
 *
 */
public abstract class FmaResource {
    protected String resourceTerm = "";
    protected Map<String, String> locationMap = new LinkedHashMap<String, String>();
    protected Map<String, Integer> freshId = new LinkedHashMap<String, Integer>();

    public String getFmaLocationMap() {
        String result = "";
        // An empty map renders as "empty". For {a→l1, b→l2} the loop builds "(a |-> (l1)), (b |->
        // (l2)), " and the trailing ", " is cut.
        if (locationMap.size() == 0) {
            result += "empty";
        } else {
            for (String oid : locationMap.keySet()) {
                result += "(" + oid + " |-> (" + locationMap.get(oid) + "))";
                result += ", ";
            }
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    public String getFmaFreshIdMap() {
        String result = "";
        for (String qualifiedName : freshId.keySet()) {
            result += "(" + qualifiedName + " |-> oid(" + qualifiedName + "," 
                + String.valueOf(freshId.get(qualifiedName)) + "))";
            result += ", ";       
        }
        // Unlike the location map, an empty fresh-id map renders as "" rather than "empty". The
        // guard skips the cut when nothing was appended; {C→3} gives "(C |-> oid(C,3))".
        if (result.length() > 2) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }
    
    public String getResourceTerm() {
        return resourceTerm;
    }
    
    public void setResourceTerm(String resourceTerm) {
        this.resourceTerm = resourceTerm;
    }
    
    public Map<String, String> getLocationMap() {
        return locationMap;
    }
    
    public Map<String, Integer> getFreshId() {
        return freshId;
    }


}
