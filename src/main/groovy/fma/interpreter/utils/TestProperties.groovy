/*
 * Holds the path of the FMA Maude code: the system property fma.codePath, by default the stand-in
 * in stubs/fma of this repository.
 */
package fma.interpreter.utils

public class TestProperties {
	
	static String fmaCodePath = System.getProperty('fma.codePath', 'stubs/fma/000_LOAD_FMA.maude')
	
}
