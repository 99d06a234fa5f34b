/*
 * Checks that EMFComparator compares lists of EObjects by content regardless of order. A reversed
 * list of equal classes matches, while a list with one differing class name does not.
 */
package fma.interpreter.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

public class EMFComparatorTest {

    /** The classes of a small package built at run time, as a list of copies. */
    private static List<EObject> classes(String... names) {
        // Each call builds a new package, so two calls never share objects and equality cannot
        // come from identity; the classes are returned as copyAll copies in a mutable list that
        // the test can reverse.
        EPackage pk = EcoreFactory.eINSTANCE.createEPackage();
        pk.setName("people");
        for (String name : names) {
            EClass c = EcoreFactory.eINSTANCE.createEClass();
            c.setName(name);
            pk.getEClassifiers().add(c);
        }
        return new ArrayList<EObject>(EcoreUtil.copyAll(pk.getEClassifiers()));
    }

    @Test
    public void comparesListsInAnyOrderByContent() {
        EMFComparator comparator = new EMFComparator();
        List<EObject> reordered = classes("Person", "Dog");
        Collections.reverse(reordered);
        assertTrue(comparator.equals(classes("Person", "Dog"), reordered));
        assertFalse(comparator.equals(classes("Person", "Dog"), classes("Person", "Cat")));
    }
}
