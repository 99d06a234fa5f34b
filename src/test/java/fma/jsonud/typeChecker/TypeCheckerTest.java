/*
 * Checks the two JSON type checkers and the exact error messages they collect. ModelTypeChecker
 * accepts nested objects with string values but reports a boolean and a number array, one message
 * each, in that order. JsonudTypeChecker accepts a ++ update of a plain property but refuses one
 * on the reserved $oid.
 */
package fma.jsonud.typeChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TypeCheckerTest {

    @Test
    public void modelTypeCheckerRefusesUnsupportedValues() {
        ModelTypeChecker checker = new ModelTypeChecker();
        assertTrue(checker.isTypeSupported("{\"_id\":1,\"kids\":[{\"_id\":2,\"name\":\"b\"}]}"));
        assertFalse(checker.isTypeSupported("{\"_id\":1,\"ok\":true,\"tags\":[1]}"));
        assertEquals(Arrays.asList("Error: value of type BOOLEAN not supported.",
            "Error: arrays of type NUMBER not supported."), checker.getErrorMessages());
    }

    @Test
    public void jsonudTypeCheckerRefusesOidUpdates() {
        JsonudTypeChecker checker = new JsonudTypeChecker();
        assertTrue(checker.isTypeSupported("{\"_id\":1,\"++age\":3}"));
        assertFalse(checker.isTypeSupported("{\"_id\":1,\"++$oid\":\"x\"}"));
        assertEquals(Arrays.asList("Error: property $oid is reserved and it cannot be modified with JSONUD upserts/deletes."),
            checker.getErrorMessages());
    }
}
