package fma.filter.emf.metamodel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Compiles a metamodel package like {@link Metamodel2ModelTypeCompiler} and adds the reference
 * constraints: the target class of each reference and whether it is a containment.
 *
 */
public class Metamodel2ModelTypeRefConstraintsCompiler extends Metamodel2ModelTypeCompiler {

    @Override
    public String ProcessEPackage(EPackage pk, String rootClassName) {
        return "  eq refsTyped = true .\n" + super.ProcessEPackage(pk, rootClassName);
    }

    @Override
    protected void processEClass(EClass c, StringBuilder eqs) {
        super.processEClass(c, eqs);
        for (EReference r : c.getEAllReferences()) {
            eqs.append("  eq refType(").append(cid(c)).append(", ").append(quote(r.getName())).append(") = ")
                .append(cid(r.getEReferenceType())).append(" .\n");
            if (r.isContainment()) {
                eqs.append("  eq isCont(").append(cid(c)).append(", ").append(quote(r.getName())).append(") = true .\n");
            }
        }
    }
}
