/*
 * Signals that an operation on the cryptographic card failed; every constructor forwards its
 * message and cause unchanged to CardException.
 */
package nbcb.cfca.sadk.lib.crypto.card;

/**
 * 密码卡操作失败
 */
public final class CardOperationException extends CardException {

    private static final long serialVersionUID = 5184628148878086342L;

    public CardOperationException() {
        super();
    }

    public CardOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardOperationException(String message) {
        super(message);
    }

    public CardOperationException(Throwable cause) {
        super(cause);
    }
}
