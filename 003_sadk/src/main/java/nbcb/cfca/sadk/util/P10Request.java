package nbcb.cfca.sadk.util;

import nbcb.cfca.sadk.asn1.pkcs.PKCS10;
import nbcb.cfca.sadk.lib.crypto.Session;

/**
 * PKCS#10证书请求, 在给定会话上生成与解析; 即{@link PKCS10}.
 */
public class P10Request extends PKCS10 {

    /**
     * All behaviour comes from PKCS10 acting on the given session.
     */
    public P10Request(Session session) {
        super(session);
    }
}
