package fma.jsonud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VarMap {

    // Map a variable used in an expression to the value
    private Map<String, Object> map = new HashMap<String, Object>();

    // Set of variables that are emitted as let bindings by getStmt
    private Set<String> flaggedVars = new HashSet<String>();

    private int counter = 0;


    private String var(int counter) {
        return "var(\"" + String.valueOf(counter) + "\")";
    }

    /**
     * Puts and adhoc variable
     * @param value value associated to an adhoc variable
     * @return reference string to the adhoc variable added
     */
    public String put(Object value) {
        int lastCount = counter;
        counter++;
        map.put(var(lastCount), value);
        return var(lastCount);
    }

    /**
     * Puts an specific variable with an associated value
     * @param var variable to be added
     * @param value value associated to the specified variable
     * @return regular variable built with the specified variable
     * @throws Exception when var param is not valid
     */
    public String put(String var, Object value) throws Exception {
        String newVar = getAdhocVar(var);
        map.put(newVar, value);
        return newVar;
    }

    /**
     * Converts a var of the form 'var(OLD)' for a variable with name OLD into 'var("OLD")'.
     * @param var string representing a var
     * @return variable associated in the new format
     */
    public String getAdhocVar(String var) throws Exception {
        Pattern pattern = Pattern.compile("var\\((.*)\\)");
        Matcher matcher = pattern.matcher(var);
        boolean found = false;

        String varSymbol = "";
        while (matcher.find()) {
            varSymbol = matcher.group(1);
            found=true;
        }
        
        if (found) {
            varSymbol = "var(\"" + varSymbol + "\")";
        }
        else
            throw new Exception("Not a valid reference variable in JsonUD: it should be of the form 'var(NAME)' for a variable with name NAME.");

        return varSymbol;
    }

    public Object get(String var) {
        return map.get(var);
    }

    public Set<String> keySet() {
        return map.keySet();
    }




    public String getStmt() {
        String stmt = "";
        ArrayList<Map.Entry<String, Object> > orderedMap = new ArrayList<Map.Entry<String, Object> >(map.entrySet());

        orderedMap.sort( (e1, e2)  -> e1.getKey().compareTo(e2.getKey())) ;

        for (Map.Entry<String, Object> entry: orderedMap) {

            if (flaggedVars.contains(entry.getKey())) {
                if (entry.getValue().toString().startsWith("create")) {
                    stmt += ("let " + entry.getKey() + " = " + entry.getValue() + " in ");
                }
                else {
                    try {
                        int oid = Integer.parseInt((String)entry.getValue());
                        stmt += ("let " + entry.getKey() + " = " + "val(oid(noCid, " + oid + ")) in ");
                    }
                    catch (NumberFormatException ne) {
                        stmt += ("let " + entry.getKey() + " = " + "val(oid(noCid, \"" + entry.getValue() + "\")) in ");
                    }
                }
            }
        }

        return stmt;
    }

    public void flag(String var) {
        flaggedVars.add(var);
    }




}
