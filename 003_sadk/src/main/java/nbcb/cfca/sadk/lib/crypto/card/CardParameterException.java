/*
 * Signals an invalid parameter passed to card code; each constructor forwards its message and
 * cause unchanged to CardException.
 */
package nbcb.cfca.sadk.lib.crypto.card;

/**
 * 错误的参数
 */
public final class CardParameterException extends CardException {

    private static final long serialVersionUID = 2450106014962634458L;

    public CardParameterException() {
        super();
    }

    public CardParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardParameterException(String message) {
        super(message);
    }

    public CardParameterException(Throwable cause) {
        super(cause);
    }
}
