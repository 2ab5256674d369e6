/*
 * A curve counts as supported when the named-curve lookup finds its parameters; a null name gives
 * false before any lookup.
 */
package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

/**
 * 支持的ECC曲线: ECCurveParameters能找到参数的曲线名称.
 */
public final class ECCSuportedCurves {

    private ECCSuportedCurves() {
    }

    public static boolean isSupportedCurve(String curveName) {
        return curveName != null && ECCurveParameters.findX9ECParameters(curveName) != null;
    }
}
