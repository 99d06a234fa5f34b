/*
 * Checks whether two XMI models are equal by turning each into normalised JSON and comparing the
 * JSON. Each model is loaded with its metamodel and compiled to a Maude term. The term is reduced
 * through zeroOids and fma2Json on a new Maude daemon, then cleaned by postProcessJsonOutput.
 * compareEmfModels does this for both files and compares the two results with JSONAssert.
 */
package fma.interpreter.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fma.filter.emf.model.FmaResourceImpl

import maude4j.MaudeDaemon

import moment2.registry.EmfMetamodelRegistry

import org.eclipse.emf.ecore.resource.Resource
import org.skyscreamer.jsonassert.JSONCompare
import org.skyscreamer.jsonassert.JSONCompareMode
import org.skyscreamer.jsonassert.JSONCompareResult
import org.skyscreamer.jsonassert.comparator.DefaultComparator

class EmfCompareInJson {
	private String pathToFmaCode
	private String pathMetamodel

	public EmfCompareInJson( String pathToFmaCode, String pathMetamodel ){
		this.pathToFmaCode = pathToFmaCode
		this.pathMetamodel = pathMetamodel
	}

	/**
	 * With pretty printing, the text is wrapped in brackets so it parses as one JSON array, and
	 * the printed result is that array rather than the bare text.
	 */
	String emfToZeroedJson( String pathXmiModel, boolean prettyPrint ){
		String jsonOutput = emfToZeroedJson(pathXmiModel)

		if ( prettyPrint ){
			Gson gson = new GsonBuilder().setPrettyPrinting().create()

			JsonParser jp = new JsonParser()
			JsonElement je = jp.parse( "[ " + jsonOutput + " ]" )
			jsonOutput = gson.toJson( je )
		}

		return jsonOutput
	}

	String emfToZeroedJson( String pathXmiModel ) {

		EmfMetamodelRegistry emfRegistry = new EmfMetamodelRegistry()
		Resource rMM = emfRegistry.loadMetamodel( pathMetamodel )
		Resource loadedResource = emfRegistry.loadModel( pathXmiModel, false )
		return emfToZeroedJson( loadedResource )
	}

	String emfToZeroedJson( Resource loadedResource ){
		FmaResourceImpl fmaRes = new FmaResourceImpl()
		fmaRes.getContents().addAll( loadedResource.getContents() )
		String fmaModelTerm = fmaRes.compiler.compileModel( fmaRes )
		// Each call starts its own daemon, changes to the directory of pathToFmaCode and loads the
		// filter file there before reducing, and ends it afterwards.
		MaudeDaemon maudeDaemon = new MaudeDaemon()
		maudeDaemon.executeCmd( "cd ${new File( pathToFmaCode ).parent}" )
		maudeDaemon.executeCmd( new File( new File( pathToFmaCode ).parent + '/000_LOAD_FILTER.maude' ).text )
		fmaModelTerm = maudeDaemon.executeCmd( "red zeroOids(${fmaModelTerm}) ." )
		String jsonOutput = maudeDaemon.executeCmd( "red fma2Json(${fmaModelTerm}) ." )
		maudeDaemon.killMaude()
		jsonOutput = FmaInterpreterUtils.postProcessJsonOutput( jsonOutput )
		return jsonOutput
	}

	boolean compareEmfModels( String pathXmiModel1, String pathXmiModel2 ){
		String json1 = emfToZeroedJson( pathXmiModel1 )
		println "model1: " + json1

		String json2 = emfToZeroedJson( pathXmiModel2 )
		println "model2: " + json2

		// NON_EXTENSIBLE fails on fields found on only one side but lets array elements match in
		// any order; both strings are wrapped in brackets so they compare as arrays.
		def comparator = new DefaultComparator( JSONCompareMode.NON_EXTENSIBLE )
		JSONCompareResult compareResult = JSONCompare.compareJSON( "[" + json1 + "]", "[" + json2 + "]", comparator )

		println compareResult.getMessage()
		return compareResult.passed()
	}
}
