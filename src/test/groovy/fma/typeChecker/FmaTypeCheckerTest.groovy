/*
 * Builds an FmaTypeChecker for library.ecore and library.xmi on its own daemon and checks that the
 * loaded model inModel types as true. It then feeds hand-written Maude object terms, each of which
 * must give false. It finishes by querying the location map.
 */
package fma.typeChecker

import fma.interpreter.utils.TestProperties

import maude4j.MaudeDaemon

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class FmaTypeCheckerTest {

	@Test
	void checksTermsAgainstTheMetamodel() {
		MaudeDaemon daemon = new MaudeDaemon()
		String dir = 'src/test/resources/emf/'
		FmaTypeChecker checker = new FmaTypeChecker( daemon, TestProperties.fmaCodePath, dir + 'library.ecore',
				'Library', dir + 'library.xmi' )
		checker.typeCheck( 'inModel' )
		assertEquals( 'true', checker.outputStmt )
		String library = '0 |-> < oid(cid("lib", "Library"), 0) : cid("lib", "Library") | '
		// an attribute of the wrong type, an object of a class that the reference does not hold, a root that is no Library
		[ library + 'prop("name") = val(3) > 1 |-> sentinel',
		  library + 'prop("books") = (0 |-> < oid(cid("lib", "Person"), 0) : cid("lib", "Person") | noProps > 1 |-> sentinel) > 1 |-> sentinel',
		  '0 |-> < oid(cid("lib", "Book"), 0) : cid("lib", "Book") | noProps > 1 |-> sentinel' ].each {
			checker.typeCheck( "(${it})" )
			// The term itself is the assertion message, so a failure names the case that passed
			// the check.
			assertEquals( it, 'false', checker.outputStmt )
		}
		// inLoc maps Book 0 to its place in the model: index 0 under prop("books") of the root
		// object at index 0.
		assertTrue( checker.evalMaude( 'red inLoc .' ).contains( 'oid(cid("lib", "Book"), 0) |-> idx(0) prop("books") idx(0)' ) )
		daemon.killMaude()
	}
}
