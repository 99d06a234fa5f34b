/*
 * Holds the state that interpreter subclasses share: a Maude daemon wrapper that loads the FMA
 * code when it is built, the resource being transformed, and the latest results. Subclasses fill
 * outputStmt and outputModelJson during evaluation, and the getters return them.
 */
package fma.interpreter;

import es.upv.dsic.issi.moment.maudedaemon.simple.parser.ParseException;

import java.io.IOException;

import maude4j.MaudeDaemon;

/**
 * Base interpreter class containing common actions and user-level Maude daemon
 * 
 *
 */
public abstract class FmaInterpreter {

    protected String outputModelJson = "";
    protected String outputStmt = "";
    protected FmaResource resource;

    protected String pathToCode;

    protected FmaMaudeDaemon maudeDaemon;

    public FmaInterpreter(MaudeDaemon maudeDaemon, String pathToCode) throws ParseException, IOException {
        this.maudeDaemon = new FmaMaudeDaemon(maudeDaemon, pathToCode);
        this.pathToCode = pathToCode;
    }

    /***
     *  This method restarts the Maude process if one is running
     */
    public void restart() {
        // A new process is started only when one already exists, so calling restart before any
        // process is up does nothing.
        if (maudeDaemon.getMaudeDaemon().getMaudeProcess() != null) {
            maudeDaemon.getMaudeDaemon().initMaudeProcess();
        }
    }
    
    public String getOutputModelJson() {
        return outputModelJson;
    }

    public String getOutputStmt() {
        return outputStmt;
    }

}
