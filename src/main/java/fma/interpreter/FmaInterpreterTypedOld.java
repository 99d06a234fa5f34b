package fma.interpreter;

import es.upv.dsic.issi.moment.maudedaemon.simple.parser.ParseException;

import fma.filter.emf.metamodel.Metamodel2ModelTypeCompiler;
import fma.filter.emf.metamodel.plantuml.EcoreDiagramTextProvider;

import maude4j.MaudeDaemon;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Interpreter of FMA statements for when metamodel is available
 * 
 *
 */
public class FmaInterpreterTypedOld extends FmaInterpreter {
    
    private String metamodelModule = "";
    public String metamodelPlantUml = "";

    // model
    private String modelTerm = "";
    // mapping OID -> location in the work area
    private String locationMap = "";
    // new map generated from the metamodel
    private String newMap = "";
    
    
    public FmaInterpreterTypedOld(MaudeDaemon maudeDaemon, String pathToCode, EmfMetamodelRegistry emfRegistry,
            String pathMetamodel, String rootClassName, String pathModel) throws Exception {

        // daemon/maude initialization
        super(maudeDaemon, pathToCode);

        // metamodel
        Resource rMM = emfRegistry.loadMetamodel(pathMetamodel);
        EPackage rootPk = (EPackage)rMM.getContents().get(0);
        Metamodel2ModelTypeCompiler mmc = new Metamodel2ModelTypeCompiler();
        metamodelModule = mmc.ProcessEPackage(rootPk, rootClassName);
        System.out.println(metamodelModule);
        loadMetamodelModule();
        newMap = mmc.getNewMap(rootPk);
        EcoreDiagramTextProvider ecorePlantUML = new EcoreDiagramTextProvider();
        metamodelPlantUml = ecorePlantUML.getDiagramText(rootPk);

        // input model
        Resource model = emfRegistry.loadModel(pathModel, true);
        resource = new EmfFmaResource(model);
        modelTerm = resource.getResourceTerm();
        locationMap = resource.getFmaLocationMap();
    }

    private String getKInitCmd(String fmaStmt) {
        String env = "var(empty) new((" + newMap + ")) ";
        env += resource.getFmaLocationMap();
        env = "(" + env + ")";
        String k = "initK((" + resource.getResourceTerm() + "), " + env + ", " + fmaStmt.replace("'", "\"") + ")";

        // mount full command
        String cmd = "rew " + k + " .";
        return cmd;
    }

    private String getKEvalCmd(String fmaStmt) {
        String env = "var(empty) new((" + newMap + ")) ";
        env += resource.getFmaLocationMap();
        env = "(" + env + ")";
        String k = "eval((" + resource.getResourceTerm() + "), " + env + ", " + fmaStmt.replace("'", "\"") + ")";

        // mount full command
        String cmd = "rew " + k + " .";
        return cmd;
    }

    /***
     * This method loads the metamodel module and compiles the input model to PlantUML format
     * 
     * @return the model in PlantUML
     */
    public String getInputModelPlantUML() throws ParseException {
        loadMetamodelModule();
        String cmd = "red compileToPlantUML(" + modelTerm + ") .";
        String result = maudeDaemon.executeCmd(cmd);
        return toPlantUML(result);
    }

    /***
     * This method builds the command that compiles the model of a k term to PlantUML format
     * 
     * @return the Maude command
     */
    private String getResultModelTermCmd(String kTerm) {
        String cmd = "red compileToPlantUML(getModel( " + kTerm + ")) .";
        return cmd;
    }

    /***
     * This method builds the command that gets the statement of a k term
     * 
     * @return the Maude command
     */
    private String getResultStmtTermCmd(String kTerm) {
        String cmd = "red getStmt( " + kTerm + ") .";
        return cmd;
    }

    /***
     * This method setups an FMA evaluation
     * 
     * @param fmaStmt the Maude term representing the model transformation
     * @throws Exception
     */
    public void eval(String fmaStmt) throws Exception {
        loadMetamodelModule();
        String cmd = "red " + fmaStmt.replace("'", "\"") + " :: Stmt .";
        String result = maudeDaemon.executeCmd(cmd);

        outputStmt = result;

        System.out.println("stmt: " + cmd + " - " + result);

        if (outputStmt.equals("true")) {
            String kTerm = maudeDaemon.executeCmd(getKEvalCmd(fmaStmt));
            System.out.println(getKEvalCmd(fmaStmt));
            result = maudeDaemon.executeCmd(getResultStmtTermCmd(kTerm));
            outputStmt = result;
            if (!outputStmt.startsWith("error")) {
                outputModelJson = postProcessOutput(maudeDaemon.executeCmd(getResultModelTermCmd(kTerm)));
            }
        }
    }

    /***
     * This method loads the generated module for the metamodel to the Maude environment
     * 
     * @throws ParseException
     */
    private void loadMetamodelModule() throws ParseException {
        maudeDaemon.executeCmd(metamodelModule);
    }

    /**
     * This method post-processes the raw output of Maude, converting it to PlantUML.
     * 
     * @param output
     * @return the model in PlantUML
     */
    private String postProcessOutput(String output) {
        output = toPlantUML(output);
        return output;
    }

    private String toPlantUML(String maudePlantUMLString) {
        // squish everything in a single line
        String contents = maudePlantUMLString.replaceAll("\n", "");

        // single-line statements
        // (object "id" as "id1")
        contents = contents.replaceAll("\\(\\s*?object\\s+?\\\"(.*?)\\\"\\s+?as\\s+?\\\"(.*?)\\\"\\s*?\\)",
                "object \"$1\" as $2\n");
        // ("id" : "descr" = "val2")
        contents = contents.replaceAll("\\(\\s*?\\\"(.*?)\\\"\\s+?:\\s+?\\\"(.*?)\\\"\\s+?=(.*?)\\)",
                "$1 : $2 = $3\n");
        // ("id1" -- "id2" "name")
        contents = contents.replaceAll("\\(\\s*?\\\"(.*?)\\\"\\s+?--\\s+?\\\"(.*?)\\\"\\s+?\\\"(.*?)\\\"\\s*?\\)",
                "$1 -- \"$2\" $3\n");
        // ("id1" *-- "id2" "name")
        contents = contents.replaceAll("\\(\\s*?\\\"(.*?)\\\"\\s+?[*]--\\s+?\\\"(.*?)\\\"\\s+?\\\"(.*?)\\\"\\s*?\\)",
                "$1 *-- \"$2\" $3\n");

        // terminate the last line
        contents = contents + "\n";

        // multi-line statements
        // object "id" as "id1"
        contents = contents.replaceAll("(?m)^\\s*?object\\s+?\\\"(.*?)\\\"\\s+?as\\s+?\\\"(.*?)\\\"\\s*?$",
                "object \"$1\" as $2\n");
        // "id" : "descr" = "val2"
        contents = contents.replaceAll("(?m)^\\s*?\\\"(.*?)\\\"\\s+?:\\s+?\\\"(.*?)\\\"\\s+?=(.*?)$",
                "$1 : $2 = $3\n");
        // "id1" -- "id2" "name"
        contents = contents.replaceAll("(?m)^\\s*?\\\"(.*?)\\\"\\s+?--\\s+?\\\"(.*?)\\\"\\s+?\\\"(.*?)\\\"\\s*?$",
                "$1 -- \"$2\" $3\n");
        // "id1" *-- "id2" "name"
        contents = contents.replaceAll("(?m)^\\s*?\\\"(.*?)\\\"\\s+?[*]--\\s+?\\\"(.*?)\\\"\\s+?\\\"(.*?)\\\"\\s*?$",
                "$1 *-- \"$2\" $3\n");

        return contents;
    }

    public String getMetamodelModule() {
        return metamodelModule;
    }

    public String getMetamodelPlantUml() {
        return metamodelPlantUml;
    }

}
