package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * A field of the data sent has a wrong format.
 */
public class DataFieldFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataFieldFormatException(String message) {
        super(message);
    }
}
