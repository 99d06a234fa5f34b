/*
 * Runs an FMA statement on a JSON model through a Maude daemon and returns the changed model as
 * JSON. eval rewrites an initK term built from the model's resource term, fresh-id map and
 * location store, then reduces getStmt and getModel on the result.
 */
package fma.interpreter

import es.upv.dsic.issi.moment.maudedaemon.simple.parser.ParseException

import fma.filter.json.sentinelledNestedObjects.JsonToSentinelledNestedObjects
import fma.interpreter.utils.FmaInterpreterUtils

import maude4j.MaudeDaemon

class FmaInterpreterUntyped extends FmaInterpreter {

	private JsonudModel model

	public FmaInterpreterUntyped( MaudeDaemon maudeDaemon, String pathToCode )
	throws ParseException, IOException {
		super( maudeDaemon, pathToCode )
	}

	void eval( JsonudModel model, String fmaStmt ) throws Exception{

		maudeDaemon.initFmaInterpreter()

		this.model = model

		this.resource = new JsonFmaResource( model.toJson( false, false ) )

		String cmd

		// A single root object goes at key 0 of a store whose key 1 holds sentinel; otherwise the
		// resource term is used as the store unchanged.
		if ( model.hasSingleRootObject() ) {
			cmd = """rew initK(
	
((0 |-> ${resource.getResourceTerm()}) 1 |-> sentinel), 

( var(empty) new( (${resource.getFmaFreshIdMap()}) ) loc( buildLocStore((((0 |-> ${resource.getResourceTerm()}) 1 |-> sentinel))) )), 

${fmaStmt}

) ."""
		} else {
			cmd = """rew initK(
	
(${resource.getResourceTerm()}), 

( var(empty) new( (${resource.getFmaFreshIdMap()}) ) loc( buildLocStore((${resource.getResourceTerm()})) )), 

${fmaStmt}

) ."""
		}

		println cmd

		String kTerm = maudeDaemon.executeCmd( cmd )

		println "result: " + kTerm

		outputStmt = maudeDaemon.executeCmd( """red getStmt( ${kTerm} ) .""" )
		String modelTerm = maudeDaemon.executeCmd( """red getModel( ${kTerm} ) .""" )

		// The filter file is read from the directory holding pathToCode and loaded before the
		// fma2Json reduction below.
		maudeDaemon.executeCmd( new File( new File (pathToCode).getParent() + '/000_LOAD_FILTER.maude' ).getText() )

		outputModelJson = maudeDaemon.executeCmd( """red fma2Json( ${modelTerm} ) .""" )
		outputModelJson = FmaInterpreterUtils.postProcessJsonOutput( outputModelJson )

		if ( model.hasWrapper ) {
			JsonudModel outputModel = new JsonudModel( outputModelJson, true )
			// The wrapped output keeps the input resource's fresh id stored under NO_CID.
			outputModel.setFreshId( resource.getFreshId().get( JsonToSentinelledNestedObjects.NO_CID ) )
			this.outputModelJson = outputModel.toJson( false, true )
		} else {
			JsonudModel outputModel = new JsonudModel( outputModelJson, false )
			this.outputModelJson = outputModel.toJson( false, true )
		}
	}
}
