/*
 * Stand-in for moment2's EmfMetamodelRegistry (no registry serves it): loads .ecore
 * metamodels and XMI models with EMF.
 */
package moment2.registry;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class EmfMetamodelRegistry {

    private final ResourceSet resourceSet = new ResourceSetImpl();

    public EmfMetamodelRegistry() {
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
    }

    /** Loads an .ecore file and registers its packages by nsURI. */
    public Resource loadMetamodel(String path) throws IOException {
        Resource r = resourceSet.getResource(URI.createFileURI(new java.io.File(path).getAbsolutePath()), true);
        for (EObject o : r.getContents()) {
            if (o instanceof EPackage) {
                register((EPackage) o);
            }
        }
        return r;
    }

    private void register(EPackage p) {
        resourceSet.getPackageRegistry().put(p.getNsURI(), p);
        EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
        for (EPackage sub : p.getESubpackages()) {
            register(sub);
        }
    }

    /** Loads an XMI model; resolveAll resolves every proxy reference it holds. */
    public Resource loadModel(String path, boolean resolveAll) throws IOException {
        Resource r = resourceSet.getResource(URI.createFileURI(new java.io.File(path).getAbsolutePath()), true);
        r.load(Collections.emptyMap());
        if (resolveAll) {
            EcoreUtil.resolveAll(r);
        }
        return r;
    }
}
