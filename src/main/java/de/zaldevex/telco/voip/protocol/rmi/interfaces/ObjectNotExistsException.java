/*
 * Signals that a requested object of a given kind does not exist. The kind is one of the int
 * constants, shown as a name in messages and mapped to a numeric code by toErrorCode.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class ObjectNotExistsException extends Exception {

    private static final long serialVersionUID = 100614214931905588L;

    public static final int CUSTOMER = 1;

    public static final int USER = 2;

    public static final int GROUP = 3;

    public static final int STATUS = 4;

    public static final int DEVICE = 5;

    public static final int MESSAGE = 6;

    /**
     * Stays empty when the one-argument constructor is used, so toString then ends with an empty
     * message.
     */
    private String message = "";

    private int objectType;

    public ObjectNotExistsException(int objectType) {
        super("objectType: " + getTypeString(objectType));
        this.objectType = objectType;
    }

    public ObjectNotExistsException(int objectType, String message) {
        super("objectType:" + getTypeString(objectType) + "  message:" + message);
        this.objectType = objectType;
        this.message = message;
    }

    public int getObjectType() {
        return objectType;
    }

    public String toString() {
        return super.toString() + " - objectType:" + getTypeString(this.objectType) + "  message:" + this.message;
    }

    /**
     * DEVICE and any unlisted value give an empty name.
     */
    private static String getTypeString(int i) {
        switch (i) {
        case USER:
            return "USER";
        case GROUP:
            return "GROUP";
        case STATUS:
            return "STATUS";
        case CUSTOMER:
            return "CUSTOMER";
        case MESSAGE:
            return "MESSAGE";
        default:
            return "";
        }
    }

    /**
     * Maps CUSTOMER to 20, GROUP to 21, USER to 22, STATUS to 23 and MESSAGE to 24. DEVICE and any
     * other value fall through to 201.
     */
    public int toErrorCode() {
        switch (objectType) {
            case USER:
                return 22;
            case GROUP:
                return 21;
            case STATUS:
                return 23;
            case CUSTOMER:
                return 20;
            case MESSAGE:
                return 24;
            default:
                return 201;
        }
    }

}
