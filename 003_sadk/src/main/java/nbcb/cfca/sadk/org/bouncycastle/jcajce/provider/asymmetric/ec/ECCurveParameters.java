package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.ECNamedCurveTable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * 按曲线名称(X9.62, SEC, NIST, Brainpool, ANSSI, GM)查找曲线参数.
 */
public final class ECCurveParameters {

    private ECCurveParameters() {
    }

    /**
     * @param curveName 曲线名称, 如 "P-256", "secp256k1", "prime256v1", "brainpoolp256r1", "frp256v1"
     * @return 曲线参数; 名称未知时返回null
     */
    public static X9ECParameters findX9ECParameters(String curveName) {
        // ECNamedCurveTable alone decides which names, spellings and aliases resolve.
        return ECNamedCurveTable.getByName(curveName);
    }
}
