/*
 * Builds a Maude module that pairs a metamodel's compiled equations with an input model term, then
 * checks terms against it through the daemon. The constructor compiles only the package declaring
 * the root class, renders PlantUML for metamodel and input model, and loads the module twice:
 * first to compute the location store, then with that store embedded. typeCheck and evalMaude
 * reuse metamodelModule and write it to module.maude in the working directory.
 */
package fma.typeChecker

import fma.filter.emf.metamodel.Metamodel2ModelTypeRefConstraintsCompiler
import fma.filter.emf.metamodel.plantuml.EcoreDiagramTextProvider
import fma.interpreter.EmfFmaResource
import fma.interpreter.FmaInterpreter
import fma.interpreter.utils.FmaInterpreterUtils
import maude4j.MaudeDaemon
import moment2.registry.EmfMetamodelRegistry
import org.eclipse.emf.ecore.EPackage
import org.eclipse.emf.ecore.resource.Resource

class FmaTypeChecker extends FmaInterpreter {
    public String metamodelModule = ''
    public String metamodelPlantUml = ''
    public String inputModelPlantUml = ''
    public String outputModelPlantUml = ''
    public String outputFmaTerm = ''

    String pathToCode = ''
    private EmfMetamodelRegistry emfRegistry = new EmfMetamodelRegistry()

    FmaTypeChecker(MaudeDaemon maudeDaemon, String pathToCode, String pathMetamodel, String rootClassName, String pathModel) throws Exception {
        super(maudeDaemon, pathToCode)
        this.pathToCode = pathToCode
        Resource rMM = emfRegistry.loadMetamodel(pathMetamodel)
        Metamodel2ModelTypeRefConstraintsCompiler mmc = new Metamodel2ModelTypeRefConstraintsCompiler()
        def metamodelEqs = ''
        EPackage rootPk = null
        // only the first package that declares the root class is compiled
        for (EPackage pk in rMM.contents) {
            if (pk.getEClassifier(rootClassName) == null)
                continue
            metamodelEqs += '------------------------------------------------------------------------------------------------------------\n'
            metamodelEqs += "--- metamodel: name (${pk.getName()}), nsPrefix (${pk.getNsPrefix()}), nsUri (${pk.getNsURI()}) \n"
            metamodelEqs += '------------------------------------------------------------------------------------------------------------\n'
            metamodelEqs += mmc.ProcessEPackage(pk, rootClassName)
            rootPk = pk
            break
        }

        EcoreDiagramTextProvider ecorePlantUML = new EcoreDiagramTextProvider()
        // If no package declares rootClassName, rootPk is still null here and is passed on as is.
        metamodelPlantUml = ecorePlantUML.getDiagramText(rootPk)

        resource = new EmfFmaResource(pathModel, emfRegistry)

        // Filter definitions come from 000_LOAD_FILTER.maude beside pathToCode and must be loaded
        // before compileToPlantUML is reduced.
        maudeDaemon.executeCmd(new File((new File(pathToCode)).parent + '/000_LOAD_FILTER.maude').text)
        inputModelPlantUml = FmaInterpreterUtils.toPlantUML(maudeDaemon.executeCmd("red compileToPlantUML(${resource.getResourceTerm()}) ."))

        metamodelModule = """
mod FMA-TEST is
  pr FMA-OCL-SEMANTICS .

  ${metamodelEqs}

  op inModel : -> IObjectSet [ctor] .
  eq inModel = (
  	${resource.getResourceTerm()}
  ) .

  op inLoc : -> Map{Oid,Location} .

endm
"""

        // This first module declares inLoc without an equation so buildLocStore can be reduced
        // against the loaded model; its reply is spliced into the second module.
        maudeDaemon.executeCmd(metamodelModule)

        String inLoc = maudeDaemon.executeCmd("red buildLocStore(${resource.getResourceTerm()}) .")

        metamodelModule = """
mod FMA-TEST is
  pr FMA-OCL-SEMANTICS .

  ${metamodelEqs}

  op inModel : -> IObjectSet [ctor] .
  eq inModel = (
  	${resource.getResourceTerm()}
  ) .

  op inLoc : -> Map{QualifiedCid,OuterMap}  .
  eq inLoc = (
  	${inLoc}
  ) .
endm
"""
        println metamodelModule
        maudeDaemon.executeCmd(metamodelModule)
    }

    void typeCheck(String modelTerm) throws Exception {
        maudeDaemon.initFmaInterpreter()
        // Re-entering the module after reset makes each check start from the same loaded state.
        maudeDaemon.executeCmd(metamodelModule)

        // The membership test reduces to a boolean, so outputStmt holds the raw reply, such as
        // 'true' when the term has sort IObjectSet.
        String cmd = "red ${modelTerm} :: IObjectSet ."
        String result = maudeDaemon.executeCmd(cmd)
        outputStmt = result

        println "stmt: " + cmd + ' - ' + result

        // Deleting first keeps only the current module, since the << operator appends.
        File outputFile = new File('module.maude')
        if (outputFile.exists()) {
            outputFile.delete()
        }
        outputFile << metamodelModule
    }

    String evalMaude(String command) throws Exception {
        File outputFile = new File('module.maude')
        if (outputFile.exists()) {
            outputFile.delete()
        }
        // The file also holds the command for replay, but only the command is sent, so the module
        // must already be loaded.
        outputFile << (metamodelModule + '\n\n' + command)
        return maudeDaemon.executeCmd(command)
    }
}
