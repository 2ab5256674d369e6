/*
 * Static helpers that convert between the library's EC parameter forms and the numeric ids of
 * ECCCurveId. ECParameterSpec and ECDomainParameters are built from each other by copying the
 * curve, base point G, order N, cofactor H and seed field by field, so both describe the same
 * curve and no named-curve lookup takes place. Curve ids come from ECCCurveId matching an id, an
 * OID or a spec. A spec that matches nothing gives 0, while an unknown OID throws.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Cannot be instantiated, and every method is static and package-private, so only classes in this
 * package call it.
 */
public final class ECCCardCurveHelper {

    //========================================
    //============= 构造函数 =================
    //========================================

    private ECCCardCurveHelper() {
    }

    //========================================
    //============= 公用工具 =================
    //========================================

    /**
     * 获取 ECC 曲线的密钥长度
     *
     * @param ecParams - DomainParameters
     * @return skfEccBitLen
     */
    static int bitLength(ECDomainParameters ecParams) {
        // Both null checks throw IllegalArgumentException. This differs from
        // getCurveId(ECParameterSpec), which maps a null spec to 0.
        if (ecParams == null) {
            throw new IllegalArgumentException("bitLength build: domain-params is null");
        }
        if (ecParams.getCurve() == null) {
            throw new IllegalArgumentException("bitLength build: domain-params#N is null");
        }
        // The field size is the bit length of the underlying field, so a curve over a 256-bit
        // prime field returns 256.
        return ecParams.getCurve().getFieldSize();
    }

    /**
     * 获取 ECC 曲线的密钥长度
     *
     * @param ecParamSpec - ECParameterSpec
     * @return skfEccBitLen
     */
    static int bitLength(ECParameterSpec ecParamSpec) {
        if (ecParamSpec == null) {
            throw new IllegalArgumentException("bitLength build: ECParameterSpec is null");
        }
        if (ecParamSpec.getCurve() == null) {
            throw new IllegalArgumentException("bitLength build: ECParameterSpec#N is null");
        }
        return ecParamSpec.getCurve().getFieldSize();
    }

    //========================================
    //============= ECParameterSpec ==========
    //========================================

    /**
     * 构造 ECParameterSpec
     *
     * @param curveId -
     * @return ECParameterSpec
     * @throws CryptoException - curveId unknown error
     */
    static ECParameterSpec buildECParameterSpec(int curveId) throws CryptoException {
        // An id with no ECCCurveId match returns null instead of throwing, so callers must check
        // the result for null.
        ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
        return (curve == null ? null : curve.getCurveParams());
    }

    /**
     * 构造 ECParameterSpec
     *
     * @param ecPubKeyParams -
     * @return ECParameterSpec
     */
    static ECParameterSpec buildECParameterSpec(ECPublicKeyParameters ecPubKeyParams) {
        if (ecPubKeyParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: ecPubKeyParams is null");
        }
        // Delegates to the domain-parameter overload, so the key's own curve, G, N, H and seed are
        // copied rather than looked up by id.
        return buildECParameterSpec(ecPubKeyParams.getParameters());
    }

    /**
     * 构造 ECParameterSpec
     *
     * @param ecPriKeyParams -
     * @return ECParameterSpec
     */
    static ECParameterSpec buildECParameterSpec(ECPrivateKeyParameters ecPriKeyParams) {
        if (ecPriKeyParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: ecPriKeyParams is null");
        }
        return buildECParameterSpec(ecPriKeyParams.getParameters());
    }

    /**
     * 构造 ECParameterSpec
     *
     * @param ecParams -
     * @return ECParameterSpec
     */
    static ECParameterSpec buildECParameterSpec(ECDomainParameters ecParams) {
        if (ecParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: domain-params is null");
        }
        // The result is an unnamed spec built from the five values, so it carries no curve name,
        // and ECCCurveId must match it by its values.
        return new ECParameterSpec(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH(),
                ecParams.getSeed());
    }

    /**
     * 构造 ECDomainParameters
     *
     * @param ecParamSpec -
     * @return ECDomainParameters
     */
    static ECDomainParameters buildECDomainParameters(ECParameterSpec ecParamSpec) {
        if (ecParamSpec == null) {
            throw new IllegalArgumentException("buildECDomainParameters build: ecParamSpec is null");
        }
        // Inverse of buildECParameterSpec(ECDomainParameters): the same five fields are passed in
        // the same order, so a round trip keeps the curve.
        return new ECDomainParameters(ecParamSpec.getCurve(), ecParamSpec.getG(), ecParamSpec.getN(), ecParamSpec.getH(),
                ecParamSpec.getSeed());
    }

    //========================================
    //============= ECCurveId ================
    //========================================

    /**
     * 获取 curveId
     *
     * @param cardKey - pri or publicKey
     * @return curveId
     * @throws CryptoException - parameter cardKey is null
     */
    static int getCurveId(ECKey cardKey) throws CryptoException {
        if (cardKey == null) {
            throw new CryptoException("parameter cardKey is null");
        }
        // 0 means no curve is known, either because a card key carries no ECCCurveId or because
        // its spec matches none.
        int curveId = 0;
        // Card keys already hold their ECCCurveId, so no parameters need comparing. Any other EC
        // key falls back to matching its parameter spec, which may also yield 0.
        if (cardKey instanceof ECCCardKey) {
            ECCCurveId curve = ((ECCCardKey) cardKey).getCurveId();
            if (curve != null) {
                curveId = curve.getCurveId();
            }
        } else {
            curveId = getCurveId(cardKey.getParameters());
        }
        return curveId;
    }

    /**
     * get CurveId
     *
     * @param curveOid -
     * @return CurveId
     * @throws CryptoException - do not support curveOid
     */
    static int getCurveId(String curveOid) throws CryptoException {
        ECCCurveId curveId = ECCCurveId.findECCCurveId(curveOid);
        // Unlike the spec overload, an unknown OID throws instead of returning 0.
        if (curveId == null) {
            throw new CryptoException("do not support curveOid: " + curveOid);
        }
        return curveId.getCurveId();
    }

    /**
     * get CurveId
     *
     * @param ecParamSpec -
     * @return CurveId 0 means null
     * @throws CryptoException - ecParamSpec unknown error
     */
    static int getCurveId(ECParameterSpec ecParamSpec) throws CryptoException {
        int curveId = 0;
        // A null spec returns 0 rather than throwing.
        if (ecParamSpec != null) {
            ECCCurveId curve = ECCCurveId.findECCCurveId(ecParamSpec);
            if (curve != null) {
                curveId = curve.getCurveId();
            }
        }
        return curveId;
    }

}
