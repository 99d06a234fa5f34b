/*
 * Runs ATL transformations over the library metamodel and model in src/test/resources/emf through
 * FmaAtlInterpreter on Maude, then reads the written XMI back to check its objects, attributes and
 * shared references. One MaudeDaemon is started before all tests and killed after them. The run
 * method builds a new interpreter on each call and stores it in the static atl field, so the JSON
 * and PlantUML getters report the latest run, and a test must call run or transform before it
 * reads them.
 */
package fma.interpreter

import com.fasterxml.jackson.databind.ObjectMapper

import fma.interpreter.utils.TestProperties

import maude4j.MaudeDaemon

import moment2.registry.EmfMetamodelRegistry

import org.eclipse.emf.ecore.EObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertSame
import static org.junit.Assert.assertTrue

class FmaAtlInterpreterTest {

	static final String DIR = 'src/test/resources/emf/'
	static MaudeDaemon daemon
	static FmaAtlInterpreter atl

	@BeforeClass
	static void start() {
		daemon = new MaudeDaemon()
	}

	@AfterClass
	static void stop() {
		daemon.killMaude()
	}

	/**
	 * Creates the parent directories and deletes any file left by an earlier run, so a check on
	 * whether the output exists sees only what the current run wrote.
	 */
	static File out( String name ) {
		File f = new File( 'target/atl/' + name )
		f.parentFile.mkdirs()
		f.delete()
		f
	}

	/**
	 * The last two parameters default to no resolve-temp classes and the shared daemon; the source
	 * is always library.ecore, root Library and library.xmi.
	 */
	static void run( String file, String target, String root, File output, boolean refining,
			String[] resolveTempClasses = [], MaudeDaemon maude = daemon ) {
		atl = new FmaAtlInterpreter( maude, TestProperties.fmaCodePath, new EmfMetamodelRegistry() )
		atl.eval( DIR + file, DIR + 'library.ecore', 'Library', DIR + 'library.xmi',
				DIR + target, root, output.path, resolveTempClasses, refining )
	}

	/**
	 * Uses a registry separate from the interpreter's and loads the target metamodel before the
	 * model, so the XMI's types resolve; returns the first root object of the output.
	 */
	static EObject transform( String file, String target, String root, File output, boolean refining ) {
		run( file, target, root, output, refining )
		EmfMetamodelRegistry registry = new EmfMetamodelRegistry()
		registry.loadMetamodel( DIR + target )
		registry.loadModel( output.path, true ).contents[0]
	}

	/**
	 * Reads a feature by name through EMF reflection, so the tests need no generated model
	 * classes.
	 */
	static Object get( EObject o, String feature ) {
		o.eGet( o.eClass().getEStructuralFeature( feature ) )
	}

	@Test
	void transformsALibraryIntoAShop() {
		EObject shop = transform( 'lib2shop.atl', 'shop.ecore', 'Shop', out( 'shop.xmi' ), false )
		assertEquals( 'Shop', shop.eClass().name )
		assertEquals( 'City', get( shop, 'name' ) )
		EObject item = get( shop, 'items' )[0]
		EObject writer = get( shop, 'writers' )[0]
		assertEquals( [ 'Dune', 412 ], [ get( item, 'name' ), get( item, 'pages' ) ] )
		assertEquals( 'Ann', get( writer, 'name' ) )
		// assertSame shows that the item's reference points at the same writer object in the
		// loaded resource, not at an equal copy.
		assertSame( writer, get( item, 'by' ) )
		assertEquals( 'Ann', new ObjectMapper().readValue( atl.outputModelJson, Map ).writers[0].name )
		assertTrue( atl.outputModelPlantUml.contains( 'Item0 -- "by" Writer0' ) )
		assertTrue( atl.inputModelPlantUml.contains( 'Book0 -- "author" Person0' ) )
		assertTrue( atl.sourceMetamodelPlantUml.contains( 'class Library' ) )
		assertTrue( atl.targetMetamodelPlantUml.contains( 'class Shop' ) )
	}

	// a daemon of its own, as a malformed set would leave Maude waiting for the rest of a command
	@Test(timeout = 60000L)
	void leavesTheTargetRootClassOutOfTheResolveTempClasses() {
		MaudeDaemon own = new MaudeDaemon()
		run( 'lib2shop.atl', 'shop.ecore', 'Shop', out( 'shop-rtc.xmi' ), false, [ 'Shop' ] as String[], own )
		own.killMaude()
		// With only the target root class Shop passed as a resolve-temp class, the output root
		// must still carry the library's name City.
		assertEquals( 'City', new ObjectMapper().readValue( atl.outputModelJson, Map ).name )
	}

	@Test
	void refinesTheLibraryInPlace() {
		EObject library = transform( 'refine.atl', 'library.ecore', 'Library', out( 'refined.xmi' ), true )
		EObject book = get( library, 'books' )[0]
		assertEquals( [ 'Dune', 1000 ], [ get( book, 'title' ), get( book, 'pages' ) ] )
		assertSame( get( library, 'members' )[0], get( book, 'author' ) )
	}

	@Test
	void stopsOnATransformationThatIsNotWellFormed() {
		File output = out( 'bad.xmi' )
		run( 'bad.atl', 'shop.ecore', 'Shop', output, false )
		// A transformation that is not well formed writes no file, and out deleted any earlier
		// one, so a stale file cannot make this pass.
		assertFalse( output.exists() )
	}
}
