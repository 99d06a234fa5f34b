/*
 * Wraps a MaudeDaemon and prepares it for FMA when constructed: it changes Maude's working
 * directory to the folder that holds the FMA code file, then sends the whole file's text as one
 * command. Every other method passes straight through to the wrapped daemon, so later commands run
 * in the session where that code was loaded.
 */
package fma.interpreter;

import es.upv.dsic.issi.moment.maudedaemon.simple.maude.IMaudeJob;
import es.upv.dsic.issi.moment.maudedaemon.simple.parser.ParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import maude4j.MaudeDaemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon wrapper for FMA-powered Maude daemon 
 * 
 *
 */
public class FmaMaudeDaemon {

    private static final Logger log = LoggerFactory.getLogger(FmaMaudeDaemon.class);

    
    private MaudeDaemon maudeDaemon;
    private String fmaCodePath;

    public FmaMaudeDaemon(MaudeDaemon md, String fmaCodePath) throws ParseException, IOException {
        this.maudeDaemon = md;
        this.fmaCodePath = fmaCodePath;
        initFmaInterpreter();
    }

    public void initFmaInterpreter() throws ParseException, IOException {
        // load FMA files
        Path p = Paths.get(fmaCodePath).toAbsolutePath();
        log.debug("path given to fma code: " + p.getParent().toString());
        System.out.println("path given to fma code: " + p.getParent().toString());
        // The cd is sent before the file's content so that relative paths used inside that content
        // resolve against the file's own folder rather than Maude's start directory.
        String cmd = "cd " + p.getParent().toString();
        System.out.println(cmd);
        maudeDaemon.executeCmd(cmd);
        // Lines are rejoined with newlines, which drops any final trailing newline; a read failure
        // throws IOException out of the constructor.
        cmd = String.join("\n", Files.readAllLines(Paths.get(fmaCodePath).toAbsolutePath()));
        System.out.println("command: " + cmd);
        maudeDaemon.executeCmd(cmd);
        log.info("FMA loaded");
        System.out.println("FMA loaded");
    }
    
    public IMaudeJob runCommandUntilFinished(String cmd) throws ParseException {
        return maudeDaemon.runCommandUntilFinished(cmd);
    }
    
    public String executeCmd(String cmd) throws ParseException {
        return maudeDaemon.executeCmd(cmd);
    }

    public void killMaude() {
        maudeDaemon.killMaude();
    }
    
    public MaudeDaemon getMaudeDaemon() {
        return maudeDaemon;
    }
}
