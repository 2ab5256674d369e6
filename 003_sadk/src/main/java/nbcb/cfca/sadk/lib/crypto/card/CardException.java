/*
 * Checked exception for card-layer failures, whose constructors pass message and cause straight on
 * to Exception.
 */
package nbcb.cfca.sadk.lib.crypto.card;

/**
 * 密码卡异常
 */
public class CardException extends Exception {

    private static final long serialVersionUID = -6358016734152417215L;

    public CardException() {
        super();
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardException(String message) {
        super(message);
    }

    public CardException(Throwable cause) {
        super(cause);
    }
}
