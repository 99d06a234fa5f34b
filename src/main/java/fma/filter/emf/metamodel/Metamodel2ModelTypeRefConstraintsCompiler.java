package fma.filter.emf.metamodel;

import org.eclipse.emf.ecore.EPackage;

/**
 * Compiles a metamodel package like {@link Metamodel2ModelTypeCompiler} and turns on the reference
 * constraints: references must then hold objects of their target class, contained where declared.
 *
 */
public class Metamodel2ModelTypeRefConstraintsCompiler extends Metamodel2ModelTypeCompiler {

    @Override
    public String ProcessEPackage(EPackage pk, String rootClassName) {
        return "  eq refsTyped = true .\n" + super.ProcessEPackage(pk, rootClassName);
    }

}
