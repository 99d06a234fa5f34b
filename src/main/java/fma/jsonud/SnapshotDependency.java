package fma.jsonud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotDependency {

    /**
     * Maps every snapshot variable to a collection containing all the variables that are read in its statement
     */
    private Map<String, Set<String>> snapshotContainedReferencedVbles = new HashMap<>();

    /**
     * Maps every snapshot variable to a collection containing all the variables whose declaration is contained in its statement
     */
    private Map<String, Set<String>> snapshotContainedDeclaredVbles = new HashMap<>();

    /**
     * String representing the current snapshot that is being processed
     */
    private String currentSnapshot;

    /**
     * Maps every snapshot variable to its corresponding statement
     */
    private Map<String, String> snapshotMap = new HashMap<>();


    /**
     * Initializes a snapshot with the specified name to be the current snapshot that is being processed
     * @param snapshotVar variable associated to the snapshot
     */
    public void initSnapshot(String snapshotVar) {
        snapshotContainedReferencedVbles.put(snapshotVar, new HashSet<String>());
        snapshotContainedDeclaredVbles.put(snapshotVar, new HashSet<String>());
        currentSnapshot = snapshotVar;
    }

    /**
     * Associates a referenced variable to the current snapshot that is being processed.
     * @param var variable associated to the current snapshot that is being processed
     */
    public void addReferencedVariable(String var) {
        if (!(currentSnapshot.equals("")))
            snapshotContainedReferencedVbles.get(currentSnapshot).add(var);
    }

    /**
     * Add a variable whose associated container is created in the current snapshot that is being processed.
     * @param var variable name
     */
    public void addDeclaredVariable(String var) {
        if (!(currentSnapshot.equals("")))
            snapshotContainedDeclaredVbles.get(currentSnapshot).add(var);
    }

    private int dependsOn(String dependentSnapshotVar, String snapshotVar) {

        if (snapshotContainedDeclaredVbles.get(snapshotVar).contains(dependentSnapshotVar)) {
            return 1;
        }

        for ( String var : snapshotContainedReferencedVbles.get(dependentSnapshotVar)) {

            if (( snapshotContainedDeclaredVbles.get(snapshotVar).contains(var))) {
                return 1;
            }
        }
        return -1;
    }

    private void filterBogusSnapshots() {
        Map<String, String> nonEmptySnapshotMap = new HashMap<String, String>();
        for (Map.Entry<String,String> entry : snapshotMap.entrySet()) {
            if(!(entry.getValue().equals(""))) {
                nonEmptySnapshotMap.put(entry.getKey(), entry.getValue());
            }
        }
        snapshotMap = nonEmptySnapshotMap;
    }

    /**
     * The length of the longest chain of snapshots that the specified snapshot depends on; a snapshot in a cycle
     * counts the chain up to where it closes.
     */
    private int depth(String snapshotVar, Map<String, Integer> depths) {
        if (depths.containsKey(snapshotVar)) {
            return depths.get(snapshotVar);
        }
        depths.put(snapshotVar, 0);
        int depth = 0;
        for (String var : snapshotMap.keySet()) {
            if (!var.equals(snapshotVar) && dependsOn(snapshotVar, var) > 0) {
                depth = Math.max(depth, depth(var, depths) + 1);
            }
        }
        depths.put(snapshotVar, depth);
        return depth;
    }

    private ArrayList<String> getOrderedSnapshots() {

        Map<String, Integer> depths = new HashMap<>();
        Comparator<String> valueComparator = Comparator.comparingInt(v -> depth(v, depths));
        ArrayList<String> list = new ArrayList<String>(snapshotMap.keySet());
        list.sort(valueComparator);

        return list;
    }

    public String getSnapshotSeq(VarMap varMap) {
        String snapshotSeq = "";

        filterBogusSnapshots();

        // Sort the snapshot seq according to the dependencies between snapshot variables
        ArrayList<String> snapshotVars = getOrderedSnapshots();

        int numberStmt = snapshotMap.entrySet().size();
        if (numberStmt == 0) {
            snapshotSeq = "()";
        } else {
            for (String snapshotVar: snapshotVars) {
                String snapshotStmtSeq = snapshotMap.get(snapshotVar);
                snapshotSeq += ("snapshot " + snapshotVar + " { " + snapshotStmtSeq + " }");
                if (numberStmt > 1) {
                    snapshotSeq += "; ";
                    numberStmt--;
                }
                if (varMap.keySet().contains(snapshotVar)) {
                    varMap.flag(snapshotVar);
                }

            }
        }

        return snapshotSeq;
    }

    public void putSnapshot(String varOid, String actionStmt) {
        snapshotMap.put(varOid,actionStmt);
    }

    public void setSnapshotMap(Map<String, String> snapshotMap) {
        this.snapshotMap = snapshotMap;
    }
}
