/*
 * Stand-in for the Maude daemon library's parse exception (no registry serves it):
 * thrown where Maude's reply cannot be read.
 */
package es.upv.dsic.issi.moment.maudedaemon.simple.parser;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
