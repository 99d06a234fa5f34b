package fma.filter.model.emf.compiler;

import org.eclipse.emf.ecore.EClass;

/**
 * Compiles an EMF model into an FMA term of sentinelled nested objects without classes: every
 * object has the class id noCid.
 *
 */
public class FmaCompilerSentineledEmfObjectsUntyped extends FmaCompilerSentineledEmfObjects {

    @Override
    protected String cid(EClass c) {
        return "noCid";
    }
}
