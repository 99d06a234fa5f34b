/*
 * Runs statements and OCL expressions of the FMA language against one EMF model through a Maude
 * daemon, typed by a metamodel. The constructor compiles the package holding the root class into
 * Maude equations and wraps them, the model term (inModel) and a fresh-id map (inNew) into the
 * module FMA-TEST, loads it, and renders the metamodel and input model as PlantUML. Each eval
 * method reinitialises the interpreter and reloads that module text before sending its own
 * commands, so metamodelModule is the state every call depends on. Results are left in public
 * fields for callers to read.
 */
package fma.interpreter

import fma.filter.emf.metamodel.Metamodel2ModelTypeRefConstraintsCompiler
import fma.filter.emf.metamodel.plantuml.EcoreDiagramTextProvider
import fma.interpreter.utils.FmaInterpreterUtils
import maude4j.MaudeDaemon
import moment2.registry.EmfMetamodelRegistry
import org.eclipse.emf.ecore.EPackage
import org.eclipse.emf.ecore.resource.Resource

class FmaInterpreterTyped extends FmaInterpreter {

    /**
     * Holds the last command built by eval or evalWithoutTypeChecking; each call overwrites it.
     */
    public String cmd = ""
    public String metamodelModule = ""
    public String metamodelPlantUml = ""
    public String inputModelPlantUml = ""
    public String outputModelPlantUml = ""
    public String outputFmaTerm = ""
    String pathToCode = ""

    FmaInterpreterTyped (MaudeDaemon maudeDaemon, String pathToCode, EmfMetamodelRegistry emfRegistry, 
            String pathMetamodel, String rootClassName, String pathModel) throws Exception {
        super(maudeDaemon, pathToCode)
        this.pathToCode = pathToCode

        Resource rMM = emfRegistry.loadMetamodel(pathMetamodel)
        Metamodel2ModelTypeRefConstraintsCompiler mmc = new Metamodel2ModelTypeRefConstraintsCompiler()
        def metamodelEqs = ""
        EPackage rootPk = null
        String newMap = ""
        // only the first package that contains the root class is compiled
        for (EPackage pk: rMM.getContents()) {
            if (pk.getEClassifier(rootClassName) == null) {
                continue
            }
            metamodelEqs += "------------------------------------------------------------------------------------------------------------\n"
            metamodelEqs += "--- metamodel: name (${pk.getName()}), nsPrefix (${pk.getNsPrefix()}), nsUri (${pk.getNsURI()}) \n"
            metamodelEqs += "------------------------------------------------------------------------------------------------------------\n"
            metamodelEqs += mmc.ProcessEPackage(pk, rootClassName)
            // newMap is the fresh-id map derived from the metamodel; the module below uses it only
            // when the model supplies no map of its own.
            newMap = mmc.getNewMap(pk)
            rootPk = pk
            break
        }

        EcoreDiagramTextProvider ecorePlantUML = new EcoreDiagramTextProvider()
        metamodelPlantUml = ecorePlantUML.getDiagramText(rootPk)

        resource = new EmfFmaResource(pathModel, emfRegistry)

        // compile model to plant uml
        maudeDaemon.executeCmd(new File(new File(this.pathToCode).parent + "/000_LOAD_FILTER.maude").text)
        inputModelPlantUml = FmaInterpreterUtils.toPlantUML(maudeDaemon.executeCmd("red compileToPlantUML(${resource.getResourceTerm()}) ."))

        // inNew takes the model's fresh-id map unless it is the empty string, in which case the
        // metamodel's newMap is used.
        metamodelModule = """
mod FMA-TEST is
  pr FMA-OCL-SEMANTICS .

  ${metamodelEqs}

  op inModel : -> IObjectSet [ctor] .
  eq inModel = (
  \t${resource.getResourceTerm()}
  ) .

  op inLoc : -> Map{QualifiedCid,OuterMap} . 

  op inNew : -> Map{QualifiedCid,Oid} .
  eq inNew = (
\t${
(resource.getFmaFreshIdMap().equals("")) ? newMap : ( resource.getFmaFreshIdMap() )
}
  ) .
endm
"""
        println (metamodelModule)
        maudeDaemon.executeCmd(metamodelModule)
    }

    /**
     * First asks Maude whether the text parses with sort Stmt; only a reply of exactly "true"
     * leads to the rewrite. The rewritten term kTerm is queried twice, getStmt for the remaining
     * statement or an error, getModel for the resulting model. The module and a replay command are
     * then saved to module.maude.
     */
    void eval (String fmaStmt) throws Exception {
        maudeDaemon.initFmaInterpreter()
        maudeDaemon.executeCmd(metamodelModule)
        cmd = "red ${fmaStmt} :: Stmt ."
        String result = maudeDaemon.executeCmd(cmd)
        outputStmt = result
        println("stmt: " + cmd + " - " + result)
        // On any other reply outputStmt holds Maude's answer, nothing is rewritten, and
        // outputFmaTerm and the output PlantUML and JSON keep their values from an earlier call.
        if (outputStmt.equals("true")) {
            cmd = "rew eval( inModel, ( var(empty) loc((buildLocStore(inModel))) new((inNew)) ) , ${fmaStmt}) ."
            println ("COMMAND ------------------------------------------------------------------------------------------")
            println (cmd)
            String kTerm = maudeDaemon.executeCmd(cmd)
            result = maudeDaemon.executeCmd ("red getStmt( ${kTerm} ) .")
            outputStmt = result
            println (result)
            // A result starting with "error" leaves the previous output model in place.
            if (!outputStmt.startsWith("error")) {
                outputFmaTerm = maudeDaemon.executeCmd("red getModel( ${kTerm} ) . ")
            }

            if (!outputStmt.startsWith("error")) {
                // compile model to plant uml
                maudeDaemon.executeCmd(new File(new File(pathToCode).parent + "/000_LOAD_FILTER.maude").text)
                outputModelPlantUml = FmaInterpreterUtils.toPlantUML(maudeDaemon.executeCmd("red compileToPlantUML(${outputFmaTerm}) ."))
                outputModelJson = maudeDaemon.executeCmd ("red fma2Json(${outputFmaTerm}) .")
                outputModelJson = FmaInterpreterUtils.postProcessJsonOutput (outputModelJson)
            }

        }

        // Deleting first makes the append below write only this call's module; the relative path
        // resolves against the working directory.
        File outputFile = new File ("module.maude")
        if (outputFile.exists()) {
            outputFile.delete()
        }
        // The saved command builds the location store as the live rewrite does.
        outputFile << (metamodelModule + 
            "\nrew eval( inModel, ( var(empty) loc((buildLocStore(inModel))) new((inNew)) ) , ${fmaStmt}) .\n")
    }

    /**
     * Follows the same steps as eval but rewrites with initK instead of eval; the file written at
     * the end still replays with eval.
     */
    void evalWithoutTypeChecking (String fmaStmt) throws Exception {

    	maudeDaemon.initFmaInterpreter()
        maudeDaemon.executeCmd(metamodelModule)
        cmd = "red ${fmaStmt} :: Stmt ."
        String result = maudeDaemon.executeCmd(cmd)
        outputStmt = result
        println("stmt: " + cmd + " - " + result)
        if (outputStmt.equals("true")) {
            cmd = "rew initK( inModel, ( var(empty) loc((buildLocStore(inModel))) new((inNew)) ) , ${fmaStmt}) ."
            println ("COMMAND ------------------------------------------------------------------------------------------")
            println (cmd)
            String kTerm = maudeDaemon.executeCmd(cmd)
            result = maudeDaemon.executeCmd ("red getStmt( ${kTerm} ) .")
            outputStmt = result
            println (result)
            if (!outputStmt.startsWith("error")) {
                outputFmaTerm = maudeDaemon.executeCmd("red getModel( ${kTerm} ) . ")
            }

            if (!outputStmt.startsWith("error")) {
                // compile model to plant uml
                maudeDaemon.executeCmd(new File(new File(pathToCode).parent + "/000_LOAD_FILTER.maude").text)
                outputModelPlantUml = FmaInterpreterUtils.toPlantUML(maudeDaemon.executeCmd("red compileToPlantUML(${outputFmaTerm}) ."))
                outputModelJson = maudeDaemon.executeCmd ("red fma2Json(${outputFmaTerm}) .")
                outputModelJson = FmaInterpreterUtils.postProcessJsonOutput (outputModelJson)
            }

        }

        File outputFile = new File ("module.maude")
        if (outputFile.exists()) {
            outputFile.delete()
        }
        outputFile << (metamodelModule + 
            "\n\t\t\t\trew eval( inModel, ( var(empty) loc((buildLocStore(inModel))) new((inNew)) ) , ${fmaStmt}) .\n\t\t\t\t")
    }

    /**
     * Returns the evaluated term only when the text parses with sort OclExp; otherwise it returns
     * outputFmaTerm as left by an earlier call, which is the empty string if none ran.
     */
    String evalExpr (String oclExpr) throws Exception {
        maudeDaemon.initFmaInterpreter()
        maudeDaemon.executeCmd(metamodelModule)
        String cmd = "red ${oclExpr} :: OclExp ."

        String result = maudeDaemon.executeCmd(cmd)
        println ("expr: " + cmd + " - " + result)
        if (result.equals("true")) {
            cmd = "red evalOcl( (${oclExpr}), inModel, ( var(empty) loc((buildLocStore(inModel))) new((inNew)) )) ."
            println (cmd)
            outputFmaTerm = maudeDaemon.executeCmd(cmd)
        }

        return outputFmaTerm
    }

    /**
     * Sends the command verbatim after reloading the module, so it can refer to inModel, inNew and
     * the metamodel equations.
     */
    String evalMaude (String command) throws Exception {
        maudeDaemon.initFmaInterpreter()
        maudeDaemon.executeCmd(metamodelModule)
        return maudeDaemon.executeCmd(command)
    }

}
