package fma.interpreter;

import fma.filter.emf.model.FmaResourceImpl;
import fma.filter.model.emf.compiler.FmaCompilerSentineledEmfObjectsUntyped;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Model wrapper for EMF-based models
 * 
 * This version assumes only untyped models
 * 
 */
public class EmfUntypedFmaResource extends FmaResource {
    private FmaResourceImpl model;

    /**
     * Creates a new EMF-base, sentineled compiled model
     * 
     * @param filePath path to the XMI file containing the model
     * @param registry EMF metamodel registry for this project
     * @throws Exception compilation error
     */
    public EmfUntypedFmaResource(String filePath, EmfMetamodelRegistry registry) throws Exception {
        Resource r = registry.loadModel(filePath, false);

        FmaCompilerSentineledEmfObjectsUntyped compiler = new FmaCompilerSentineledEmfObjectsUntyped();
        resourceTerm = compiler.compileModel(r);
        locationMap = compiler.getLocationMap();
        freshId = compiler.getFreshId();
    }

    /**
     * Creates a new EMF-base, sentineled compiled model
     * 
     * @param r Resource object representing the model, typically instantiated by another EMF-based modeling
     * tool
     * @throws Exception compilation error
     */
    public EmfUntypedFmaResource(Resource r) throws Exception {
        FmaCompilerSentineledEmfObjectsUntyped compiler = new FmaCompilerSentineledEmfObjectsUntyped();
        resourceTerm = compiler.compileModel(r);
        locationMap = compiler.getLocationMap();
        freshId = compiler.getFreshId();
    }

    public FmaResourceImpl getModel() {
        return model;
    }
}
