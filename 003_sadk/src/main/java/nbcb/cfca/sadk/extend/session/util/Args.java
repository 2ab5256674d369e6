package nbcb.cfca.sadk.extend.session.util;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * Argument checks for the extend session.
 */
public final class Args {

    private Args() {
    }

    /**
     * Returns the argument so the check can sit inside a super(...) call; a null argument fails
     * with CryptoException naming it.
     */
    public static <T> T notNull(T argument, String name) throws CryptoException {
        if (argument == null) {
            // The message carries the given name: notNull(key, "key") fails with "key may not be
            // null".
            throw new CryptoException(name + " may not be null");
        }
        return argument;
    }
}
