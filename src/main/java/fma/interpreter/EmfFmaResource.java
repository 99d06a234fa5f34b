package fma.interpreter;

import fma.filter.emf.model.FmaResourceImpl;
import fma.filter.model.emf.compiler.FmaCompilerSentineledEmfObjects;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Model wrapper for EMF-based models
 * 
 */
public class EmfFmaResource extends FmaResource {
    private FmaResourceImpl model;

    /**
     * Creates a new EMF-base, sentineled compiled model
     * 
     * @param filePath path to the XMI file containing the model
     * @param registry EMF metamodel registry for this project
     * @throws Exception compilation error
     */
    public EmfFmaResource(String filePath, EmfMetamodelRegistry registry) throws Exception {
        Resource r = registry.loadModel(filePath, false);
        model = new FmaResourceImpl();
        model.getContents().addAll(EcoreUtil.copyAll(r.getContents()));

        FmaCompilerSentineledEmfObjects compiler = model.getCompiler();
        resourceTerm = compiler.compileModel(model);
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
    public EmfFmaResource(Resource r) throws Exception {
        // a copy of the model is kept inside an FMA resource, which also provides the compiler
        model = new FmaResourceImpl();
        model.getContents().addAll(EcoreUtil.copyAll(r.getContents()));
        FmaCompilerSentineledEmfObjects compiler = model.getCompiler();
        resourceTerm = compiler.compileModel(r);
        locationMap = compiler.getLocationMap();
        freshId = compiler.getFreshId();
    }

    public FmaResourceImpl getModel() {
        return model;
    }

}
