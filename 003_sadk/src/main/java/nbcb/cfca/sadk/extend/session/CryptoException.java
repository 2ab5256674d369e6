package nbcb.cfca.sadk.extend.session;

/**
 * Failure of an extend session operation (device link, key handling, card algorithms).
 *
 */
public class CryptoException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class changes.
     */
    private static final long serialVersionUID = -2917390528126093172L;

    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

}
