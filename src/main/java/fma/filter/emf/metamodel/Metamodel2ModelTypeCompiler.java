/*
 * Turns the EClasses of an Ecore package into Maude equation text, one equation per line, for
 * typing FMA models. ProcessEPackage writes the typed and rootClass equations, then passes one
 * shared StringBuilder to processEClass for each class; subclasses can extend either method. Every
 * class id goes through cid and every name through quote, so these must match the ids the model
 * compilers emit. getNewMap separately builds the start value of the fresh-id counters for the
 * same classes.
 */
package fma.filter.emf.metamodel;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Compiles the classes of a metamodel package into the Maude equations that type FMA models:
 * which class ids exist, their supertypes, the types of their attributes and their references.
 *
 */
public class Metamodel2ModelTypeCompiler {

    public String ProcessEPackage(EPackage pk, String rootClassName) {
        StringBuilder eqs = new StringBuilder("  eq typed = true .\n");
        // rootClassName must name a classifier of pk; otherwise getEClassifier returns null and
        // cid throws a NullPointerException before any class equation is written.
        eqs.append("  eq rootClass = ").append(cid(pk.getEClassifier(rootClassName))).append(" .\n");
        for (EClassifier c : pk.getEClassifiers()) {
            if (c instanceof EClass) {
                processEClass((EClass)c, eqs);
            }
        }
        return eqs.toString();
    }

    protected void processEClass(EClass c, StringBuilder eqs) {
        eqs.append("  eq isClass(").append(cid(c)).append(") = true .\n");
        // getEAllSuperTypes is the transitive closure without the class itself, so for C extends B
        // extends A this writes conforms(C, B) and conforms(C, A) but not conforms(C, C).
        for (EClass sup : c.getEAllSuperTypes()) {
            eqs.append("  eq conforms(").append(cid(c)).append(", ").append(cid(sup)).append(") = true .\n");
        }
        // The getEAll lists include inherited features, so each subclass repeats its supertypes'
        // attrType and refType equations under its own id.
        for (EAttribute a : c.getEAllAttributes()) {
            eqs.append("  eq attrType(").append(cid(c)).append(", ").append(quote(a.getName())).append(") = ")
                .append(quote(dataType(a.getEAttributeType().getInstanceClass()))).append(" .\n");
        }
        for (EReference r : c.getEAllReferences()) {
            eqs.append("  eq refType(").append(cid(c)).append(", ").append(quote(r.getName())).append(") = ")
                .append(cid(r.getEReferenceType())).append(" .\n");
            if (r.isContainment()) {
                eqs.append("  eq isCont(").append(cid(c)).append(", ").append(quote(r.getName())).append(") = true .\n");
            }
        }
    }

    /**
     * int, long and short and their boxes give Int, double and float give Float, and boolean gives
     * Bool; anything else, a null instance class included, falls back to String.
     */
    private static String dataType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == Integer.class
            || type == Long.class || type == Short.class) {
            return "Int";
        }
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "Float";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "Bool";
        }
        return "String";
    }

    /** The fresh-id map of the package's classes, each starting at oid number 0. */
    public String getNewMap(EPackage pk) {
        StringBuilder map = new StringBuilder();
        for (EClassifier c : pk.getEClassifiers()) {
            if (c instanceof EClass) {
                // The separator goes before every entry but the first, so a package without
                // classes gives the empty string.
                map.append(map.length() == 0 ? "" : ", ");
                map.append("(").append(cid(c)).append(" |-> oid(").append(cid(c)).append(",0))");
            }
        }
        return map.toString();
    }

    protected static String cid(EClassifier c) {
        return "cid(" + quote(c.getEPackage().getName()) + ", " + quote(c.getName()) + ")";
    }

    protected static String quote(String s) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled
        // again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
