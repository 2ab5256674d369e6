/*
 * Holds a process-wide switch for whether P10 requests have their signatures verified. It starts
 * from CompatibleConfig.P10RequestVerifiedSignedFlag and can be changed at runtime.
 */
package nbcb.cfca.sadk.system.global;

import nbcb.cfca.sadk.system.CompatibleConfig;

public class P10RequestContextConfig {
    private static boolean _isVerifyP10Request = CompatibleConfig.P10RequestVerifiedSignedFlag;

    public static boolean getP10RequestVerifyState() {
        return _isVerifyP10Request;
    }

    public static void setP10RequestVerifyState(boolean isVerifyP10Request) {
        _isVerifyP10Request = isVerifyP10Request;
    }
}
