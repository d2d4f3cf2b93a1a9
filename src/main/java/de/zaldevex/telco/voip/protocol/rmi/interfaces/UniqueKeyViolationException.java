package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * The data would repeat a unique key (a name already taken).
 */
public class UniqueKeyViolationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UniqueKeyViolationException(String message) {
        super(message);
    }
}
