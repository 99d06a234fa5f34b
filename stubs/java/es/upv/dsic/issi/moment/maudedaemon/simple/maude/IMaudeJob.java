/*
 * Stand-in for the Maude daemon library's job interface (no registry serves it):
 * a finished Maude command and its reply.
 */
package es.upv.dsic.issi.moment.maudedaemon.simple.maude;

public interface IMaudeJob {

    String getCommand();

    String getResult();
}
