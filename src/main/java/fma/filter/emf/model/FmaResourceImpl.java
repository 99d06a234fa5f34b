package fma.filter.emf.model;

import fma.filter.model.emf.compiler.FmaCompilerSentineledEmfObjects;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * EMF resource of an FMA model: it compiles its contents to an FMA term and reads an FMA model
 * term (a .fmaModel file) back into EObjects of the registry's metamodels.
 *
 */
public class FmaResourceImpl extends ResourceImpl {

    private EmfMetamodelRegistry registry;
    private FmaCompilerSentineledEmfObjects compiler = new FmaCompilerSentineledEmfObjects();

    public FmaResourceImpl() {
        super();
    }

    public FmaResourceImpl(URI uri, EmfMetamodelRegistry registry) {
        super(uri);
        this.registry = registry;
    }

    public FmaCompilerSentineledEmfObjects getCompiler() {
        return compiler;
    }

    /** An XMI resource, at this resource's URI without the .fmaModel extension, holding a copy of its contents. */
    public XMIResource getXMIResource() {
        URI xmiUri = uri == null ? null : uri.trimFileExtension();
        XMIResource xmi = new XMIResourceImpl(xmiUri);
        xmi.getContents().addAll(EcoreUtil.copyAll(getContents()));
        return xmi;
    }
}
