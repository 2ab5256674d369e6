/*
 * Immutable holder for the extended crypto library settings: a card-type bit mask, the sdf library
 * path, two warning thresholds, the session pool size, the session acquisition timeout and an
 * idle-test flag. The constructor decodes the mask into three booleans once, and the getters only
 * return stored values. All fields are final and there are no setters, so changing a setting means
 * building a new instance.
 */
package nbcb.cfca.sadk.extend.session;

/**
 * 扩展密码库参数定义
 *
 */
public final class CryptoInfo {

    /**
     * The three flags are distinct bits and are meant to be OR-ed together. For example, SM2CARD |
     * ECCCARD = 1 | 4 = 5 enables SM2 and ECC but not RSA.
     */
    public static final int SM2CARD = 1;    // 启用SM2卡
    public static final int RSACARD = 1<<1; // 启用RSA卡
    public static final int ECCCARD = 1<<2; // 启用ECC卡

    //
    private final int     cardEnableType;         // 卡类型, 参考SM2CARD、RSACARD、ECCCARD
    private final String  sdfLibPath;             // 密码机厂商给定的sdf库文件的路径
    private final int     warningTimeThreshold;   // 超时操作时间的阈值
    private final int     warningLongTimeThreshold;   // 超时操作时间的长阈值
    private final int     sessionNumber;          // 会话最大数目
    private final int     sessionTimeout;         // 申请会话超时

    // 从cardEnableType解析得到
    private final boolean enableSM2Card;  // 是否启用SM2卡
    private final boolean enableRSACard;  // 是否启用RSA卡
    private final boolean enableECCCard;  // 是否启用ECC卡

    private final boolean supportIdleTest;    // 是否支持空闲测试

    /**
     * create crypto parameters with idle test enabled
     *
     * @param cardEnableType      卡类型: 参考SM2CARD、RSACARD、ECCCARD
     * @param sdfLibPath          密码机厂商给定的sdf库文件的路径
     * @param warningTimeout      操作预警线时间
     * @param warningLongTimeout  操作长预警线时间
     * @param sessionNumber       session池中的session最大数目
     * @param sessionTimeout      申请session超时时间
     */
    public CryptoInfo(final int cardEnableType, final String sdfLibPath,
                      final int warningTimeout, final int warningLongTimeout,
                      final int sessionNumber, final int sessionTimeout) {
        // Delegates to the full constructor with idle testing switched on, so callers of this form
        // cannot turn it off.
        this(cardEnableType, sdfLibPath, warningTimeout, warningLongTimeout, sessionNumber, sessionTimeout, true);
    }

    /**
     * Stores every argument as given with no checks. A null path, a zero or negative session
     * count, or a negative timeout is kept unchanged and passed on to whatever reads these
     * getters.
     */
    public CryptoInfo(final int cardEnableType, final String sdfLibPath,
                      final int warningTimeout, final int warningLongTimeout,
                      final int sessionNumber, final int sessionTimeout, final boolean isSupportIdleTest) {
        this.cardEnableType = cardEnableType;
        this.sdfLibPath = sdfLibPath;
        this.warningTimeThreshold = warningTimeout;
        this.warningLongTimeThreshold = warningLongTimeout;
        this.sessionNumber = sessionNumber;
        this.sessionTimeout = sessionTimeout;

        // Each bit is tested on its own, and bits above the lowest three are ignored here while
        // still kept in cardEnableType. For example, a mask of 6 gives RSA and ECC true and SM2
        // false, and a mask of 0 gives all three false.
        this.enableSM2Card = ((cardEnableType & SM2CARD) == SM2CARD);
        this.enableRSACard = ((cardEnableType & RSACARD) == RSACARD);
        this.enableECCCard = ((cardEnableType & ECCCARD) == ECCCARD);

        this.supportIdleTest = isSupportIdleTest;
    }

    public int getCardEnableType() {
        return cardEnableType;
    }

    public String getSdfLibPath() {
        return sdfLibPath;
    }

    public int getWarningTimeThreshold() {
        return warningTimeThreshold;
    }

    public int getWarningLongTimeThreshold() {
        return warningLongTimeThreshold;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isEnableSM2Card() {
        return enableSM2Card;
    }

    public boolean isEnableRSACard() {
        return enableRSACard;
    }

    public boolean isEnableECCCard() {
        return enableECCCard;
    }

    /**
     * Returns false only when none of the three known bits is set. A mask of 8 therefore yields
     * false even though getCardEnableType still returns 8.
     */
    public boolean isEnableCard(){
        return enableSM2Card || enableRSACard || enableECCCard;
    }

    public boolean isSupportIdleTest() {
        return supportIdleTest;
    }

    @Override
    public String toString() {
        // Prints both the raw mask and the three decoded flags, which lets a log line show how a
        // configured mask was interpreted.
        StringBuilder builder = new StringBuilder();
        builder.append("CryptoInfo [cardEnableType=");
        builder.append(cardEnableType);
        builder.append(", sdfLibPath=");
        builder.append(sdfLibPath);
        builder.append(", warningTimeThreshold=");
        builder.append(warningTimeThreshold);
        builder.append(", sessionNumber=");
        builder.append(sessionNumber);
        builder.append(", sessionTimeout=");
        builder.append(sessionTimeout);
        builder.append(", warningLongTimeThreshold=");
        builder.append(warningLongTimeThreshold);
        builder.append(", enableSM2Card=");
        builder.append(enableSM2Card);
        builder.append(", enableRSACard=");
        builder.append(enableRSACard);
        builder.append(", enableECCCard=");
        builder.append(enableECCCard);
        builder.append(", supportIdleTest=");
        builder.append(supportIdleTest);
        builder.append("]");
        return builder.toString();
    }

}
