/*
 * Holds one static absolute path pointing at a Maude source file.
 */
package fma.interpreter.utils

public class TestProperties {
	
	static String fmaCodePath = '/Users/someuser/Documents/UserData/WORK/git/fma.maude/fma.maude/maude/fase18/fmaOcl-unit-refSem-proc-typeInf/000_LOAD_FMA.maude'
	
}
