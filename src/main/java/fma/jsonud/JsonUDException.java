/*
 * Checked exception that carries only a message for JsonUD failures.
 */
package fma.jsonud;

public class JsonUDException extends Exception {

    private static final long serialVersionUID = 8035351417923871844L;

    public JsonUDException(String message) {
        super(message);
    }
}
