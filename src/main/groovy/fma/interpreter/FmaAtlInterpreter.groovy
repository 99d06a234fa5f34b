/*
 * Runs an ATL transformation through a Maude daemon. eval compiles the package holding the source
 * root class, and for a different target metamodel also the target's, into Maude equations. It
 * sends them with the input model term and the ATL text as one module, type-checks the ATL text,
 * builds the input location store and rewrites an atlInit configuration. The OUT domain of the
 * result is rendered to PlantUML and JSON, written next to the output path with a .fmaModel
 * extension, reloaded and saved as XMI at the output path. Results stay in public fields for the
 * caller to read after eval returns.
 */
package fma.interpreter

import fma.filter.emf.metamodel.Metamodel2ModelTypeCompiler
import fma.filter.emf.metamodel.plantuml.EcoreDiagramTextProvider
import fma.filter.emf.model.FmaResourceImpl
import fma.interpreter.utils.FmaInterpreterUtils
import maude4j.MaudeDaemon
import moment2.registry.EmfMetamodelRegistry
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.EPackage
import org.eclipse.emf.ecore.resource.Resource

class FmaAtlInterpreter extends FmaInterpreter {

	/**
	 * Full Maude module text built by eval; each call reassigns it before appending the output
	 * domain and trafo sections.
	 */
	private String metamodelModule=''
	public String sourceMetamodelPlantUml=''
	public String targetMetamodelPlantUml=''
	public String inputModelPlantUml=''
	public String outputModelPlantUml=''
	public String outputFmaTerm=''
	/**
	 * Reused for two commands in turn: first the AtlTrafoStmt membership reduction, then the
	 * rewrite.
	 */
	private String trafoCmd=''

	private EmfMetamodelRegistry emfRegistry
	
	public FmaAtlInterpreter(
		MaudeDaemon maudeDaemon,
		String pathToCode,
		EmfMetamodelRegistry emfRegistry
	) {
		super(
			maudeDaemon, 
			pathToCode
 		)
		this.emfRegistry=emfRegistry
	}
	
	public void eval(
			String atlTrafo, // full path
			String sourceMetamodelPath, // it's a namespace uri
			String sourceRootClassName,
			String inputModelPath, // full path
			String targetMetamodelPath, // it's a namespace uri
			String targetRootClassName,
			String outputModelPath, // full path
			String[] resolveTempClasses,
			boolean isRefining = false) {
		
		Metamodel2ModelTypeCompiler mmc=new Metamodel2ModelTypeCompiler()
		String metamodelEqs=''
		EPackage rootPk=null
		
		// The two namespace URIs are compared as strings; when equal the target metamodel is not
		// loaded again, and rootPk keeps the source package.
		boolean isEndogenous = (sourceMetamodelPath==targetMetamodelPath)

		// input metamodel
		Resource rSourceMM = emfRegistry.loadMetamodel(sourceMetamodelPath)
		// Only the first package declaring the root class is compiled; if no package declares it,
		// no equations are added and rootPk stays null.
		for (EPackage pk in rSourceMM.getContents()){
			if (pk.getEClassifier(sourceRootClassName)!=null) {
				metamodelEqs+="------------------------------------------------------------------------------------------------------------\n"
				metamodelEqs+="--- metamodel: name (${pk.getName()}), nsPrefix (${pk.getNsPrefix()}), nsUri (${pk.getNsURI()}) \n"				
				metamodelEqs+="------------------------------------------------------------------------------------------------------------\n"
				metamodelEqs+=mmc.ProcessEPackage( pk , sourceRootClassName)
				rootPk=pk
				break
			}
			
		}
		EPackage sourcePk=rootPk
		
		// output metamodel
		String targetNewMap=''
		if (!isEndogenous) {
			Resource rTargetMM = emfRegistry.loadMetamodel(targetMetamodelPath)
			// Reset so that afterwards rootPk is the target package, or null when no target
			// package declares the target root class.
			rootPk=null
			for (EPackage pk : rTargetMM.getContents()) {
				if (pk.getEClassifier(targetRootClassName)!=null) {
					metamodelEqs+="------------------------------------------------------------------------------------------------------------\n"
					metamodelEqs+="--- metamodel: name (${pk.getName()}), nsPrefix (${pk.getNsPrefix()}), nsUri (${pk.getNsURI()}) \n"				
					metamodelEqs+="------------------------------------------------------------------------------------------------------------\n"
					metamodelEqs+=mmc.ProcessEPackage( pk, targetRootClassName )
					// Only gathered on this exogenous path; the endogenous outNew is computed
					// later from rootPk instead.
					targetNewMap+=mmc.getNewMap(pk)
					rootPk=pk
					break
				}
			}
		}

		// Input model
		resource=new EmfFmaResource(inputModelPath, emfRegistry)
		
		// state store module and input domain
		this.metamodelModule="""
mod FMA-ATL-MODELS is
  inc FMA-ATL-SEMANTICS .

  eq runtimeOptions = { prop("surfaceDsl") = val("FmaAtl") } .

  ${metamodelEqs}

  op inModel : -> IObjectSet [ctor] .
  eq inModel = (
  	${resource.getResourceTerm()}
  ) .

  op inLoc : -> Map{QualifiedCid,OuterMap} .

  op inNew : -> Map{QualifiedCid,Oid} .
  eq inNew = (
	${resource.getFmaFreshIdMap()}
  ) .
"""
		
		// output domain
		if (!isRefining) {
			// outLoc is empty either way; only the source of the outNew map differs. When refining
			// no out operators are declared, because the OUT domain reuses the input ones.
			if (isEndogenous) {
				this.metamodelModule+="""
  op outLoc : -> Map{QualifiedCid,OuterMap} .
  eq outLoc = empty .

  op outNew : -> Map{QualifiedCid,Oid} .
  eq outNew = (
	${ mmc.getNewMap(rootPk) }
  ) .
"""
	
			}
			else {
				this.metamodelModule+="""
  op outLoc : -> Map{QualifiedCid,OuterMap} .
  eq outLoc = empty .

  op outNew : -> Map{QualifiedCid,Oid} .
  eq outNew = (
	${targetNewMap}
  ) .
"""
			}
		} // endif 
		
		// We now process the transformation rules
		this.metamodelModule+="""

  op trafo : -> AtlTrafoStmt .
  eq trafo = (
	${new File(atlTrafo).text}
  ) .
endm
"""
		// The module must be loaded before the reductions below, which refer to inModel, inNew,
		// outNew, outLoc and trafo.
		maudeDaemon.executeCmd(this.metamodelModule)
		
		// Build the output state
		def inLocTermCmd='''red buildLocStore(inModel) .'''
		// The reduced text is spliced verbatim into the rewrite command as the location store of
		// the input domain.
		String inLoc=maudeDaemon.executeCmd(inLocTermCmd)
		
		// Compile the ATL transformation
		trafoCmd="""red (${new File(atlTrafo).text}) :: AtlTrafoStmt ."""
		String result=maudeDaemon.executeCmd(trafoCmd)
		println(result)

		// Only an exact 'false' reply stops evaluation; any other reply continues.
		if (result=='false') {
			return // Error at compilation time: there's no point to continue 
		}
		
		// If there are no refined rules, then the resolveTempClasses set is empty
		String rtc=''
		// Each name but the target root class gets a trailing ", ". With names A and B and the root
		// name, the text "A, B, " loses its trailing separator and becomes "(A, B)".
		resolveTempClasses.each {
			if (it!=targetRootClassName) {
				rtc+="${it}, "
			}
		}
		// An empty set becomes the Maude constant empty rather than an empty pair of parentheses.
		if (rtc=='') {
			rtc='empty'
		} else {
			// remove the last ", "
			rtc=rtc-~/(?m), $/
			
			// add parentheses
			rtc="("+rtc+")"
		}

		// Execute the transformation
		if (isRefining) {
			// Refining: OUT starts from the input model, fresh-id map and location store, so rules
			// change the model in place.
			trafoCmd="""
rew 
atlInit(
	ruleStore(noAtlRule) 
	| procEnv( empty ) 
	| trace(empty,empty,empty)
	| resolveTempClasses( (${rtc}) )
	| atlStmt(trafo) 
	| queryDomain(var("IN"), inModel, inNew, (${inLoc}), (0 |-> sentinel), empty)
	| domain(var("OUT"), inModel, inNew, (${inLoc}), (0 |-> sentinel), empty)
) .
"""		
		}
		else {
			// Non-refining: OUT starts with an empty object store plus the outNew and outLoc maps
			// declared in the module.
			trafoCmd="""
rew 
atlInit(
	ruleStore(noAtlRule) 
	| procEnv( empty ) 
	| trace(empty,empty,empty)
	| resolveTempClasses( (${rtc}) )
	| atlStmt(trafo) 
	| queryDomain(var("IN"), inModel, inNew, (${inLoc}), 0 |-> sentinel, empty)
	| domain(var("OUT"), (0 |-> sentinel), (outNew), (outLoc), (0 |-> sentinel), empty)
) .
"""
		}
		result=maudeDaemon.executeCmd(trafoCmd)
		println("resulting FmaK:"+result)

		// Extract the transformation result and compile it
		
		String cmd="red getDomainModel( var(\"OUT\"), ${result} ) ."  
		// Extracts the OUT domain model from the textual configuration the rewrite returned.
		outputFmaTerm=maudeDaemon.executeCmd(cmd)
		println("outputFmaTerm: "+outputFmaTerm)
	
		// Compile the models and metamodel to plantuml
		EcoreDiagramTextProvider ecorePlantUML=new EcoreDiagramTextProvider()
		
		this.sourceMetamodelPlantUml=ecorePlantUML.getDiagramText(sourcePk)
		this.targetMetamodelPlantUml=ecorePlantUML.getDiagramText(rootPk)
		
		// Compile the models to plantuml
		// This filter depends on the input model which requires to load (and thus compile) its metamodel
		maudeDaemon.executeCmd(
			new File(new File(pathToCode).parent+"/000_LOAD_FILTER.maude").text
		)
		// compileToPlantUML comes from the filter file just loaded from the parent folder of
		// pathToCode; the input term is asked again from resource.
		this.inputModelPlantUml=FmaInterpreterUtils.toPlantUML(
			maudeDaemon.executeCmd("red compileToPlantUML(${resource.getResourceTerm()}) ."))
		this.outputModelPlantUml=FmaInterpreterUtils.toPlantUML(
			maudeDaemon.executeCmd("red compileToPlantUML(${outputFmaTerm}) ."))
		
		// Inherited field, set from the fma2Json reduction and then post-processed.
		this.outputModelJson=maudeDaemon.executeCmd("red fma2Json(${outputFmaTerm}) .")
		this.outputModelJson=FmaInterpreterUtils.postProcessJsonOutput(outputModelJson)
		
		/*
		 * Convert outputFma to Xmi proper.
		 */ 
		File f=new File(outputModelPath+".fmaModel")
		// Deleted first because << appends, which would otherwise pile up terms from earlier runs.
		if (f.exists()) {
			f.delete()
		}
		f << outputFmaTerm
		
		// Same path plus the .fmaModel extension, so the resource reads back the term file written
		// just above.
		URI targetUri=URI.createFileURI(outputModelPath)
		targetUri=targetUri.appendFileExtension("fmaModel")
		FmaResourceImpl outputResource=new FmaResourceImpl(targetUri, emfRegistry)
		outputResource.load(Collections.EMPTY_MAP)
		// The XMI is saved at outputModelPath itself, beside the .fmaModel file.
		OutputStream outputStream=new FileOutputStream(new File(outputModelPath)) 
		outputResource.getXMIResource().save(
			outputStream, null
		)
		outputStream.close()
			
	}

	
}
