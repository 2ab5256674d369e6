package nbcb.cfca.sadk.algorithm.common.ext;

/**
 * Holds one shared SM4Mode instance, so callers read the SM4 constants through MechanismExt.SM4.
 */
public final class MechanismExt {

    /**
     * Symmetric algorithm extension, support SM4 symmetric algorithm
     */
    public static final SM4Mode SM4 = new SM4Mode();
}
