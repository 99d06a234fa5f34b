/*
 * Stand-in for maude4j's MaudeDaemon (no registry serves it): drives the real Maude
 * (Debian's package "maude") as a child process. The command comes from the system
 * property "maude.command" (default "maude").
 */
package maude4j;

import es.upv.dsic.issi.moment.maudedaemon.simple.maude.IMaudeJob;
import es.upv.dsic.issi.moment.maudedaemon.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaudeDaemon {

    private static final String PROMPT = "Maude> ";
    private static final Pattern RESULT = Pattern.compile("(?m)^result \\S+?: ");

    private Process maudeProcess;
    private Writer toMaude;
    private BufferedReader fromMaude;
    private int markers = 0;

    public MaudeDaemon() {
        initMaudeProcess();
    }

    /** Ends the running Maude process, if any, and starts a new one. */
    public void initMaudeProcess() {
        killMaude();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("maude.command", "maude"),
            "-no-banner", "-no-tecla", "-no-wrap", "-no-advise", "-interactive");
        builder.redirectErrorStream(true);
        try {
            maudeProcess = builder.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start Maude", e);
        }
        toMaude = new OutputStreamWriter(maudeProcess.getOutputStream(), StandardCharsets.UTF_8);
        fromMaude = new BufferedReader(new InputStreamReader(maudeProcess.getInputStream(), StandardCharsets.UTF_8));
        try {
            executeCmd("set show stats off .\nset show timing off .");
        } catch (ParseException e) {
            throw new IllegalStateException("Maude does not answer", e);
        }
    }

    public Process getMaudeProcess() {
        return maudeProcess;
    }

    public void killMaude() {
        if (maudeProcess != null) {
            maudeProcess.destroy();
            maudeProcess = null;
        }
    }

    /**
     * Sends a command and reads Maude's output up to an end marker. For a reduction or
     * rewrite the reply is the result term; otherwise it is what Maude printed.
     */
    public String executeCmd(String cmd) throws ParseException {
        String marker = "FMA-END-MARKER-" + (++markers);
        StringBuilder out = new StringBuilder();
        try {
            toMaude.write(cmd + "\nselect " + marker + " .\n");
            toMaude.flush();
            String line;
            while ((line = fromMaude.readLine()) != null) {
                while (line.startsWith(PROMPT)) {
                    line = line.substring(PROMPT.length());
                }
                if (line.contains("no module " + marker)) {
                    break;
                }
                out.append(line).append('\n');
            }
            if (line == null) {
                throw new ParseException("Maude ended: " + out);
            }
        } catch (IOException e) {
            throw new ParseException("cannot talk to Maude", e);
        }
        String reply = out.toString();
        Matcher m = RESULT.matcher(reply);
        if (m.find()) {
            return reply.substring(m.end()).trim().replaceAll("\\s*\n\\s*", " ");
        }
        return reply.trim();
    }

    public IMaudeJob runCommandUntilFinished(final String cmd) throws ParseException {
        final String result = executeCmd(cmd);
        return new IMaudeJob() {
            public String getCommand() {
                return cmd;
            }

            public String getResult() {
                return result;
            }
        };
    }
}
