/*
 * Exercises FmaInterpreterTyped against library.ecore and library.xmi with one daemon and one
 * interpreter shared by all tests, so changes made to the model carry over between tests in
 * whatever order JUnit runs them. After eval, outputStmt holds the result, '()' when the statement
 * ran and 'false' when type checking refused it, and outputModelJson holds the model. evalExpr and
 * evalMaude return their reduced results as strings.
 */
package fma.interpreter

import com.fasterxml.jackson.databind.ObjectMapper

import fma.interpreter.utils.TestProperties

import maude4j.MaudeDaemon

import moment2.registry.EmfMetamodelRegistry

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class FmaInterpreterTypedTest {

	static final String DIR = 'src/test/resources/emf/'
	/**
	 * The Book with index 0 in package lib, used both as a snapshot target and in queries.
	 */
	static final String BOOK = 'val(oid(cid("lib", "Book"), 0))'
	static MaudeDaemon daemon
	static FmaInterpreterTyped fma

	@BeforeClass
	static void start() {
		daemon = new MaudeDaemon()
		fma = new FmaInterpreterTyped( daemon, TestProperties.fmaCodePath, new EmfMetamodelRegistry(),
				DIR + 'library.ecore', 'Library', DIR + 'library.xmi' )
	}

	@AfterClass
	static void stop() {
		daemon.killMaude()
	}

	/**
	 * Parses model JSON and returns the books list of its root object.
	 */
	static List books( String json ) {
		new ObjectMapper().readValue( json, Map ).books
	}

	@Test
	void evaluatesStatementsAndQueriesOnTheModel() {
		assertTrue( fma.metamodelPlantUml.contains( 'Book --> "0..1" Person : author' ) )
		assertTrue( fma.inputModelPlantUml.contains( 'Book0 -- "author" Person0' ) )
		fma.eval( "snapshot ${BOOK} { set(prop(\"pages\"), val(500)) }" )
		assertEquals( '()', fma.outputStmt )
		assertEquals( 500, books( fma.outputModelJson )[0].pages )
		assertTrue( fma.outputModelPlantUml.contains( 'Book0 : pages =  500' ) )
		// The statement above set pages to 500, which exceeds 400, so the comparison reduces to
		// val(true).
		assertEquals( 'val(true)', fma.evalExpr( "greaterThan(get(${BOOK}, prop(\"pages\")), val(400))" ) )
		assertEquals( 'val(1)', fma.evalExpr( 'size(allInstances(cid("lib", "Book")))' ) )
		assertEquals( 'true', fma.evalMaude( 'red inModel :: IObjectSet .' ) )
	}

	@Test
	void refusesAnIllTypedStatement() {
		// Taken before both refused statements, so the last assertion shows that neither of them
		// changed the model.
		String before = fma.outputModelJson
		fma.eval( "snapshot ${BOOK} { set(prop(\"pages\"), val(\"many\")) }" )
		assertEquals( 'false', fma.outputStmt )
		// Creating a Person inside books, which holds Books, is refused just like the string value
		// for pages.
		fma.eval( 'snapshot val(oid(cid("lib", "Library"), 0)) { let var("p") = create(prop("books"), cid("lib", "Person")) in * }' )
		assertEquals( 'false', fma.outputStmt )
		assertEquals( before, fma.outputModelJson )
	}

	@Test
	void createsAnObjectWithoutTypeChecking() {
		fma.evalWithoutTypeChecking( 'snapshot val(oid(cid("lib", "Library"), 0)) { ' +
				'let var("b") = create(prop("books"), cid("lib", "Book")) in snapshot var("b") { set(prop("title"), val("Emma")) } }' )
		// The created Book follows the existing Book in books, gets _id 1 and carries only the
		// title that was set.
		assertEquals( [ _id: 1, _class: 'Book', title: 'Emma' ], books( fma.outputModelJson )[1] )
	}
}
