/*
 * Compiles the contents of an EMF resource into FMA term text in two passes over the containment
 * tree. compileModel clears all state and gives every object an oid in assignOids. Only then does
 * it compile the tree, so a plain reference can name an object that comes later in the text. The
 * compile pass records each object's location path in locationMap, and freshId ends up holding the
 * next free number per class id. cid is the hook a subclass overrides; oids, counters and class
 * ids in the term all follow it.
 */
package fma.filter.model.emf.compiler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Compiles an EMF model into an FMA term of sentinelled nested objects, typed by the metamodel:
 * each object is {@code < oid(CID, N) : CID | prop("f") = VALUE, ... >} with
 * {@code CID = cid("package", "Class")}; containments become nested objects or stores
 * ({@code 0 |-> o1 ... N |-> sentinel}) and plain references become oid values.
 *
 */
public class FmaCompilerSentineledEmfObjects {

    protected Map<String, String> locationMap = new LinkedHashMap<String, String>();
    protected Map<String, Integer> freshId = new LinkedHashMap<String, Integer>();
    /**
     * Maps each object to its oid text; assignOids fills it, and compileObject and compileValue
     * read it.
     */
    private Map<EObject, String> oids = new HashMap<EObject, String>();

    public String compileModel(Resource r) {
        locationMap.clear();
        freshId.clear();
        oids.clear();
        for (EObject o : r.getContents()) {
            assignOids(o, r);
        }
        return compileStore(r.getContents(), "");
    }

    /** The class id of an object; the untyped compiler gives every object noCid. */
    protected String cid(EClass c) {
        return "cid(" + quote(c.getEPackage().getName()) + ", " + quote(c.getName()) + ")";
    }

    private void assignOids(EObject o, Resource r) {
        String cid = cid(o.eClass());
        for (EClassifier c : o.eClass().getEPackage().getEClassifiers()) {
            // Counters for all classes of the object's package start at 0, and only when missing,
            // so later objects never reset them; when cid maps every class to noCid, all objects
            // share one counter.
            if (c instanceof EClass && !freshId.containsKey(cid((EClass)c))) {
                freshId.put(cid((EClass)c), 0);
            }
        }
        // An XML ID becomes a quoted string oid and does not use up a number.
        String id = r instanceof XMLResource ? ((XMLResource)r).getID(o) : null;
        if (id != null) {
            oids.put(o, "oid(" + cid + ", " + quote(id) + ")");
        } else {
            // Numbering is depth-first pre-order: in the untyped test a library, its member and
            // its book get 0, 1 and 2.
            oids.put(o, "oid(" + cid + ", " + freshId.get(cid) + ")");
            freshId.put(cid, freshId.get(cid) + 1);
        }
        for (EObject child : o.eContents()) {
            assignOids(child, r);
        }
    }

    private String compileStore(List<EObject> objects, String location) {
        // Every store here, top-level included, is wrapped in parentheses.
        StringBuilder term = new StringBuilder("(");
        int i = 0;
        for (EObject o : objects) {
            term.append(i).append(" |-> ").append(compileObject(o, (location + " idx(" + i + ")").trim())).append(' ');
            i++;
        }
        return term.append(i).append(" |-> sentinel)").toString();
    }

    @SuppressWarnings("unchecked")
    private String compileObject(EObject o, String location) {
        String oid = oids.get(o);
        locationMap.put(oid, location);
        StringBuilder props = new StringBuilder();
        for (EStructuralFeature f : o.eClass().getEAllStructuralFeatures()) {
            // Container references point back to the parent, which the nesting already shows, so
            // they are skipped; unset, derived and transient features are left out too.
            if (!o.eIsSet(f) || f.isDerived() || f.isTransient()
                || f instanceof EReference && ((EReference)f).isContainer()) {
                continue;
            }
            String prop = "prop(" + quote(f.getName()) + ")";
            Object value = o.eGet(f);
            String term;
            // Containments nest the child term in place, while other many-valued features become
            // vals(v1 v2 ...) with blank separators.
            if (f instanceof EReference && ((EReference)f).isContainment()) {
                term = f.isMany() ? compileStore((List<EObject>)value, location + " " + prop)
                    : compileObject((EObject)value, location + " " + prop);
            } else if (f.isMany()) {
                StringBuilder vals = new StringBuilder();
                for (Object v : (List<Object>)value) {
                    vals.append(vals.length() == 0 ? "" : " ").append(compileValue(f, v));
                }
                term = "vals(" + vals + ")";
            } else {
                term = compileValue(f, value);
            }
            props.append(props.length() == 0 ? "" : ", ").append(prop).append(" = ").append(term);
        }
        return "< " + oid + " : " + cid(o.eClass()) + " | " + (props.length() == 0 ? "noProps" : props) + " >";
    }

    private String compileValue(EStructuralFeature f, Object v) {
        if (f instanceof EAttribute) {
            Class<?> type = ((EAttribute)f).getEAttributeType().getInstanceClass();
            // Integer types print as they are, e.g. val(412); doubles and floats lower E, as in
            // 1.0E10 to 1.0e10; booleans print bare; everything else is quoted from
            // String.valueOf.
            if (v instanceof Number && (type == int.class || type == long.class || type == short.class
                || type == Integer.class || type == Long.class || type == Short.class)) {
                return "val(" + v + ")";
            }
            if (v instanceof Double || v instanceof Float) {
                return "val(" + v.toString().replace("E", "e") + ")";
            }
            if (v instanceof Boolean) {
                return "val(" + v + ")";
            }
            return "val(" + quote(String.valueOf(v)) + ")";
        }
        // References print the target's oid from the first pass.
        return "val(" + oids.get((EObject)v) + ")";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    public Map<String, String> getLocationMap() {
        return locationMap;
    }

    public Map<String, Integer> getFreshId() {
        return freshId;
    }
}
