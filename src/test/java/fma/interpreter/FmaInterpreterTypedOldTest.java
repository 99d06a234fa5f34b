/*
 * Runs the typed interpreter with a live Maude process on the library model with root class
 * Library. The input diagram must show Ann, and a snapshot statement renaming Person 0 to Bo must
 * return the empty result (). The output model must then show Bo. The daemon is killed at the end.
 */
package fma.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fma.interpreter.utils.TestProperties;

import maude4j.MaudeDaemon;

import moment2.registry.EmfMetamodelRegistry;

import org.junit.Test;

public class FmaInterpreterTypedOldTest {

    private static final String DIR = "src/test/resources/emf/";

    @Test
    public void evaluatesAStatementOnTheModel() throws Exception {
        MaudeDaemon daemon = new MaudeDaemon();
        FmaInterpreterTypedOld fma = new FmaInterpreterTypedOld(daemon, TestProperties.getFmaCodePath(),
            new EmfMetamodelRegistry(), DIR + "library.ecore", "Library", DIR + "library.xmi");
        assertTrue(fma.getInputModelPlantUML().contains("Person0 : name =  \"Ann\""));
        fma.eval("snapshot val(oid(cid('lib', 'Person'), 0)) { set(prop('name'), val('Bo')) }");
        assertEquals("()", fma.getOutputStmt());
        assertTrue(fma.getOutputModelJson().contains("Person0 : name =  \"Bo\""));
        daemon.killMaude();
    }
}
