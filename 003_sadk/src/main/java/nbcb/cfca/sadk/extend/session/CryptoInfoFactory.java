package nbcb.cfca.sadk.extend.session;

import java.io.File;
import java.util.Properties;

import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.PropertiesReader;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * create CryptoInfo instance
 *
 */
public final class CryptoInfoFactory {

    private CryptoInfoFactory() {

    }

    /**
     * 默认扩展库HSM参数
     */
    private static final int DEFAULT_CARD_ENABLE_TYPE = CryptoInfo.SM2CARD | CryptoInfo.RSACARD | CryptoInfo.ECCCARD;      // 默认：启用SM2卡、RSA卡、ECC卡
    /**
     * Used whenever the config file leaves this key missing or blank.
     */
    private static final String DEFAULT_SDFLIBPATH = "/lib64/libsdfcommon.so";              // 密码机厂商给定的sdf库文件的路径
    private static final int DEFAULT_WARNING_TIME_THRESHOLD = 500;                          // 操作预警线时间
    private static final int DEFAULT_WARNING_LONGTIME_THRESHOLD = 5000;                     // 操作长预警线时间
    private static final int DEFAULT_SESSION_NUMBER = 60;                                   // 最大并发session数
    private static final int DEFAULT_SESSION_TIMEOUT = 500;                                 // 申请session超时时间

    /**
     * create CryptoInfo with default parameters
     *
     * @return return CryptoInfo instance
     */
    public static CryptoInfo buildDefaultCryptoInfo() {

        // Default is 1 | 2 | 4 = 7, which enables all three card types.
        final int cardEnableType = DEFAULT_CARD_ENABLE_TYPE;
        final String sdfLibPath = DEFAULT_SDFLIBPATH;
        final int warningTimeThreshold = DEFAULT_WARNING_TIME_THRESHOLD;
        final int warningLongTimeThreshold = DEFAULT_WARNING_LONGTIME_THRESHOLD;
        final int sessionNumber = DEFAULT_SESSION_NUMBER;
        final int sessionTimeout = DEFAULT_SESSION_TIMEOUT;

        boolean isSupportIdleTest = true;
        return new CryptoInfo(cardEnableType, sdfLibPath, warningTimeThreshold, warningLongTimeThreshold, sessionNumber, sessionTimeout, isSupportIdleTest);
    }

    /**
     * create CryptoInfo with configure file
     *
     * @param configFilePath config file path
     * @return return CryptoInfo instance
     *
     * @throws CryptoException   if CryptoInfo config fail
     */
    public static CryptoInfo buildWithConfigFile(String configFilePath) throws CryptoException {
        // Any failure here (a missing file, an unreadable properties file, or an exception from
        // the constructor) is wrapped into a single CryptoException that carries the path.
        try {
            File configFile = FileHelper.checkFileExist(configFilePath);
            Properties properties = PropertiesReader.loadPropertiesFile(configFile);

            // A missing, blank or non-numeric entry falls back silently to its default, so a
            // mistyped value does not fail the build; only a warning is logged.
            final int cardEnableType = getInt(properties, "ExtendLib.cardEnableType", DEFAULT_CARD_ENABLE_TYPE);
            final String sdfLibPath = getString(properties, "ExtendLib.sdfLibPath", DEFAULT_SDFLIBPATH);
            final int warningTimeThreshold = getInt(properties, "ExtendLib.warningTimeThreshold", DEFAULT_WARNING_TIME_THRESHOLD);
            final int warningLongTimeThreshold = getInt(properties, "ExtendLib.warningLongTimeThreshold", DEFAULT_WARNING_LONGTIME_THRESHOLD);
            final int sessionNumber = getInt(properties, "ExtendLib.sessionNumber", DEFAULT_SESSION_NUMBER);
            final int sessionTimeout = getInt(properties, "ExtendLib.sessionTimeout", DEFAULT_SESSION_TIMEOUT);
            // Only a case-insensitive "true" enables the idle test. Any other non-blank text, such
            // as "yes" or "1", disables it, while a blank or missing entry enables it.
            final boolean isSupportIdleTest = Boolean.TRUE.toString().equalsIgnoreCase(getString(properties, "ExtendLib.supportIdleTest", Boolean.TRUE.toString()));

            return new CryptoInfo(cardEnableType, sdfLibPath
                    , warningTimeThreshold, warningLongTimeThreshold
                    , sessionNumber, sessionTimeout, isSupportIdleTest);
        } catch (Exception e) {
            throw new CryptoException("buildWithConfigFile fialure: " + configFilePath, e);
        }
    }

    /**
     * get int value for configure item.
     *
     * @param props         the configure file instance
     * @param key           the item key
     * @param defaultValue  the default value if not exists in configure
     *
     * @return the configure value for key, if not exists or convert fail to int, return defaultValue.
     */
    private static int getInt(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        int val = defaultValue;
        // A value that is all whitespace counts as absent. Integer.parseInt does not trim, so "
        // 60" is rejected and the default is used.
        if (!isBlank(value)) {
            try {
                val = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LoggerManager.exceptionLogger.warn("CryptoInfoConfig properties convert to int failed: {}={}", key, value, e);
            }
        }
        return val;
    }

    /**
     * get string value for configure item.
     *
     * @param props         the configure file instance
     * @param key           the item key
     * @param defaultValue  the default value if not exists in configure
     *
     * @return return configure value for key, if not exists, return defaultValue.
     */
    private static String getString(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key);
        // The value is returned untrimmed: a path with trailing spaces is kept exactly as written.
        if (isBlank(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Check whether a sequence of characters is blank
     *
     * @param text the sequence of characters to check
     * @return  true, if sequence of characters is blank
     */
    private static boolean isBlank(final CharSequence text) {
        // Both null and an empty sequence count as blank, because the loop never runs for them.
        boolean isBlank = true;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i))) {
                    isBlank = false;
                    break;
                }
            }
        }
        return isBlank;
    }

}
