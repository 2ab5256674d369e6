package nbcb.cfca.sadk.extend.session;

/**
 * Crypto parameter exception
 *
 */
public class CryptoParameterException extends CryptoException {

    /**
     * Keep this fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8577764323227280362L;

    /**
     * Constructs a CryptoParameterException with no detail message.
     */
    public CryptoParameterException() {
        // Each constructor only forwards to CryptoException and adds no state, so callers can
        // catch either the specific type or the base type.
        super();
    }

    /**
     * Constructs a CryptoParameterException with the specified detail message A detail
     * message is a String that describes this particular exception.
     *
     * @param message
     *            the String that contains a detailed message
     */
    public CryptoParameterException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>CryptoParameterException</code> with the specified
     * cause.
     *
     * @param cause
     *            the cause of this exception
     */
    public CryptoParameterException(Throwable cause) {
        super(cause);

    }

    /**
     * Constructs a CryptoParameterException with the specified detail message A detail
     * message is a String that describes this particular exception.
     *
     * @param message
     *            the String that contains a detailed message
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A null value is permitted, and indicates that
     *            the cause is nonexistent or unknown.)
     */
    public CryptoParameterException(String message, Throwable cause) {
        super(message, cause);
    }

}
