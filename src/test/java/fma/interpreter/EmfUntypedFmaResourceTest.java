/*
 * Checks the untyped compilation of a small library model. All three objects get noCid and
 * consecutive numbers from one shared counter in pre-order. The integer page count stays unquoted,
 * and the author reference prints as the oid of the contained member.
 */
package fma.interpreter;

import static org.junit.Assert.assertEquals;

import moment2.registry.EmfMetamodelRegistry;

import org.junit.Test;

public class EmfUntypedFmaResourceTest {

    @Test
    public void compilesEveryObjectAttributeAndReference() throws Exception {
        EmfMetamodelRegistry registry = new EmfMetamodelRegistry();
        registry.loadMetamodel("src/test/resources/emf/library.ecore");
        EmfUntypedFmaResource resource = new EmfUntypedFmaResource("src/test/resources/emf/library.xmi", registry);
        assertEquals("(0 |-> < oid(noCid, 0) : noCid | prop(\"name\") = val(\"City\"), prop(\"members\") = "
            + "(0 |-> < oid(noCid, 1) : noCid | prop(\"name\") = val(\"Ann\") > 1 |-> sentinel), prop(\"books\") = "
            + "(0 |-> < oid(noCid, 2) : noCid | prop(\"title\") = val(\"Dune\"), prop(\"pages\") = val(412), "
            + "prop(\"author\") = val(oid(noCid, 1)) > 1 |-> sentinel) > 1 |-> sentinel)", resource.getResourceTerm());
    }
}
