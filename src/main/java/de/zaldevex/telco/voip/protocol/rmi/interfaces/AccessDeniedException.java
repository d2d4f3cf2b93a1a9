package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * The caller lacks the right for a remote call.
 */
public class AccessDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
