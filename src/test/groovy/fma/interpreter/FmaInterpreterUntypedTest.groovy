/*
 * Drives FmaInterpreterUntyped on schemaless JSON models held in JsonudModel, either with FMA
 * statements passed straight to eval or through JsonUDCompiler, which applies a JSONUD document to
 * the model it is given. One daemon and one interpreter serve all tests, but each test builds its
 * own model. Results are read from outputStmt and outputModelJson, or from the model's own toJson
 * after a JSONUD evaluation.
 */
package fma.interpreter

import com.fasterxml.jackson.databind.ObjectMapper

import fma.interpreter.utils.TestProperties
import fma.jsonud.JsonUDCompiler

import maude4j.MaudeDaemon

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNotSame
import static org.junit.Assert.assertTrue

class FmaInterpreterUntypedTest {

	/**
	 * A wrapped document: _id and freshId sit outside the model object and must come back
	 * unchanged, while the objects inside carry the numeric ids 1 and 2.
	 */
	static final String WRAPPED = '{"_id":{"$oid":"5a0000000000000000000001"},"freshId":3,"model":' +
			'{"_id":1,"name":"Ann","nick":"A","age":30,"pets":[{"_id":2,"name":"Rex"}]}}'
	static MaudeDaemon daemon
	static FmaInterpreterUntyped fma

	@BeforeClass
	static void start() {
		daemon = new MaudeDaemon()
		fma = new FmaInterpreterUntyped( daemon, TestProperties.fmaCodePath )
	}

	@AfterClass
	static void stop() {
		daemon.killMaude()
	}

	static Object parse( String json ) {
		new ObjectMapper().readValue( json, Object )
	}

	@Test
	void setsAnAttributeInAWrappedModel() {
		fma.eval( new JsonudModel( WRAPPED, true ),
				'let var("a") = val(oid(noCid, 1)) in snapshot var("a") { set(prop("age"), val(31)) }' )
		assertEquals( '()', fma.outputStmt )
		Map out = parse( fma.outputModelJson )
		// freshId stays 3 because the statement creates no object.
		assertEquals( 3, out.freshId )
		assertEquals( [ $oid: '5a0000000000000000000001' ], out._id )
		assertEquals( 31, out.model.age )
		assertEquals( 'Rex', out.model.pets[0].name )
	}

	@Test
	void changesAnObjectOfARootArray() {
		fma.eval( new JsonudModel( '[{"_id":1,"n":1},{"_id":2,"n":2}]', false ),
				'let var("b") = val(oid(noCid, 2)) in snapshot var("b") { unset(prop("n")) ; set(prop("m"), val("x")) }' )
		assertEquals( [ [ _id: 1, n: 1 ], [ _id: 2, m: 'x' ] ], parse( fma.outputModelJson ) )
	}

	@Test
	void appliesAJsonudDocument() {
		JsonudModel model = new JsonudModel( WRAPPED, true )
		String jsonud = '{"_id":{"$oid":"1"},"++age":31,"++city":"Oslo","--nick":"x",' +
				'"++pets":{"_id":"var(p)","++name":"Tom"},"++best":{"$oid":"2"}}'
		new JsonUDCompiler().eval( model, jsonud, fma )
		Map out = parse( model.toJson( true, false ) )
		// Traced: ++ sets age, city and best, -- removes nick, the var(p) object appended to pets
		// takes _id 3, matching the wrapper's freshId, and {"$oid":"2"} becomes the plain
		// reference 2.
		assertEquals( [ _id: 1, name: 'Ann', age: 31, pets: [ [ _id: 2, name: 'Rex' ], [ _id: 3, name: 'Tom' ] ],
			city: 'Oslo', best: 2 ], out )
	}

	@Test
	void appliesAnObjectCreatedInAnotherSnapshotAfterIt() {
		JsonudModel model = new JsonudModel( '{"_id":1,"b":{"_id":2}}', false )
		new JsonUDCompiler().eval( model,
				'{"_id":{"$oid":"1"},"++x":1,"b":{"_id":{"$oid":"2"},"++k":{"_id":"var(k)","++n":1}}}', fma )
		// The object k created inside the nested snapshot of b gets _id 3, and x is still set on
		// the root after that nested snapshot.
		assertEquals( [ _id: 1, b: [ _id: 2, k: [ _id: 3, n: 1 ] ], x: 1 ], parse( model.toJson( false, false ) ) )
	}

	@Test
	void aFailingStatementLeavesTheModel() {
		fma.eval( new JsonudModel( '{"_id":1,"age":30}', false ),
				'snapshot var("nobody") { set(prop("age"), val(3)) }' )
		// var("nobody") is never bound, so outputStmt starts with error and the JSON is the model
		// as it was given.
		assertTrue( fma.outputStmt.startsWith( 'error' ) )
		assertEquals( [ _id: 1, age: 30 ], parse( fma.outputModelJson ) )
	}

	@Test
	void evalRunsInANewProcessAfterRestart() {
		Process before = daemon.maudeProcess
		// restart replaces the daemon's Maude process; the eval that follows checks that the
		// interpreter works on the new process.
		fma.restart()
		assertNotSame( before, daemon.maudeProcess )
		assertFalse( daemon.maudeProcess == null )
		fma.eval( new JsonudModel( '{"_id":1,"age":30}', false ),
				'let var("a") = val(oid(noCid, 1)) in snapshot var("a") { set(prop("age"), val(4)) }' )
		assertEquals( [ _id: 1, age: 4 ], parse( fma.outputModelJson ) )
	}
}
