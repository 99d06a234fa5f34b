/*
 * Rewrites Maude's printed output into compact JSON or PlantUML text.
 */
package fma.interpreter.utils

class FmaInterpreterUtils {
	static String postProcessJsonOutput( String output ){
		// ":oid" is replaced before spaces go, so only the adjacent form is matched, e.g. "a":oid3
		// becomes "a":3. Every newline and space is then removed, and each of the four empty-array
		// tokens becomes [].
		output = output.replaceAll( ":oid", ":" ).
				replaceAll( '\n', '' ).
				replaceAll( ' ', '' ).
				replaceAll( 'oidArray0|docArray0|strArray0|intArray0', '[]' )
		return output
	}

	static String toPlantUML( String maudePlantUMLString ){
		String contents = maudePlantUMLString.replaceAll( '\n', '' )
		// Each parenthesised tuple becomes one line, e.g. ( object "o1" as "c1" ) becomes object
		// "o1" as c1; lazy groups stop at the first closing quote.
		contents = contents.replaceAll( '\\(\\s*?object\\s+?\\"(.*?)\\"\\s+?as\\s+?\\"(.*?)\\"\\s*?\\)', 'object "$1" as $2\n' )
		contents = contents.replaceAll( '\\(\\s*?\\"(.*?)\\"\\s+?:\\s+?\\"(.*?)\\"\\s+?=(.*?)\\)', '$1 : $2 = $3\n' )
		contents = contents.replaceAll( '\\(\\s*?\\"(.*?)\\"\\s+?--\\s+?\\"(.*?)\\"\\s+?\\"(.*?)\\"\\s*?\\)', '$1 -- "$2" $3\n' )
		contents = contents.replaceAll( '\\(\\s*?\\"(.*?)\\"\\s+?[*]--\\s+?\\"(.*?)\\"\\s+?\\"(.*?)\\"\\s*?\\)', '$1 *-- "$2" $3\n' )
		contents += '\n'
		// The same four forms are then applied line by line to entries without parentheses.
		contents = contents.replaceAll( '(?m)^\\s*?object\\s+?\\"(.*?)\\"\\s+?as\\s+?\\"(.*?)\\"\\s*?$', 'object "$1" as $2\n' )
		contents = contents.replaceAll( '(?m)^\\s*?\\"(.*?)\\"\\s+?:\\s+?\\"(.*?)\\"\\s+?=(.*?)$', '$1 : $2 = $3\n' )
		contents = contents.replaceAll( '(?m)^\\s*?\\"(.*?)\\"\\s+?--\\s+?\\"(.*?)\\"\\s+?\\"(.*?)\\"\\s*?$', '$1 -- "$2" $3\n' )
		contents = contents.replaceAll( '(?m)^\\s*?\\"(.*?)\\"\\s+?[*]--\\s+?\\"(.*?)\\"\\s+?\\"(.*?)\\"\\s*?$', '$1 *-- "$2" $3\n' )

		return contents
	}
}
