/*
 * Checks that EmfCompareInJson turns an XMI model of library.ecore into JSON whose ids are
 * renumbered from 0, and that it compares two models through that JSON.
 */
package fma.interpreter.utils

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class EmfCompareInJsonTest {

	static final String DIR = 'src/test/resources/emf/'
	EmfCompareInJson compare = new EmfCompareInJson( TestProperties.fmaCodePath, DIR + 'library.ecore' )

	@Test
	void zeroesIdsAndComparesModels() {
		String json = compare.emfToZeroedJson( DIR + 'library-ids.xmi' )
		assertEquals( '{"_id":0,"_class":"Library","name":"City","members":[{"_id":1,"_class":"Person","name":"Ann"}],' +
				'"books":[{"_id":2,"_class":"Book","title":"Dune","pages":412,"author":1}]}', json )
		// Passing true gives pretty-printed output inside a root array, as the leading "[\n  {"
		// shows.
		assertTrue( compare.emfToZeroedJson( DIR + 'library.xmi', true ).startsWith( '[\n  {\n    "_id": 0,' ) )
		// library.xmi and library-ids.xmi count as equal although they are different files, while
		// library-changed.xmi does not.
		assertTrue( compare.compareEmfModels( DIR + 'library.xmi', DIR + 'library-ids.xmi' ) )
		assertFalse( compare.compareEmfModels( DIR + 'library.xmi', DIR + 'library-changed.xmi' ) )
	}
}
