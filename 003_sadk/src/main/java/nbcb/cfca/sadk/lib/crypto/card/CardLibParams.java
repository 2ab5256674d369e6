package nbcb.cfca.sadk.lib.crypto.card;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * 国密密码卡参数
 * 
 *
 */
public final class CardLibParams {
    private final String cardIniPath;

    private final Object sm2CardInitParams;

    private final Object rsaCardInitParams;

    /**
     * 默认构造函数
     * 
     * @param cardIniPath -<code>String</code> 配置文件card-cfca.ini的路径,为null时使用当前目录config下或/etc下的card-cfca.ini
     */
    public CardLibParams(String cardIniPath) {
        // Leaves both extra init params null.
        this(cardIniPath, null, null);
    }

    /**
     * 默认构造函数
     * 
     * @param cardIniPath -<code>String</code> 配置文件card-cfca.ini的路径,为null时使用当前目录config下或/etc下的card-cfca.ini
     * @param sm2CardInitParams -<code>Object</code> 其他SM2密码卡初始化参数
     * @param rsaCardInitParams -<code>Object</code> 其他RSA密码卡初始化参数
     */
    public CardLibParams(String cardIniPath, Object sm2CardInitParams, Object rsaCardInitParams) {
        this.cardIniPath = cardIniPath;
        this.sm2CardInitParams = sm2CardInitParams;
        this.rsaCardInitParams = rsaCardInitParams;
    }

    /**
     * @return 返回 cardIniPath
     */
    public String getCardIniPath() {
        return cardIniPath;
    }

    /**
     * @return 返回 SM2CardInitParams
     */
    public Object getSm2CardInitParams() {
        return sm2CardInitParams;
    }

    /**
     * @return 返回 RSACardInitParams
     */
    public Object getRsaCardInitParams() {
        return rsaCardInitParams;
    }

    /**
     * 获取密钥参数配置对象
     * 
     * @param param - <code>Object</code> 参数对象
     *            <ul>
     *            <li>String类型：表示配置文件card-cfca.ini的路径</li>
     *            <li>null:使用默认位置的配置文件card-cfca.ini</li>
     *            <li>CardLibParams : 参数配置对象</li>
     *            </ul>
     * @return 密钥参数配置对象
     * @throws PKIException Error in building params
     */
    public static CardLibParams build(Object param) throws PKIException {
        // Normalizes the accepted argument forms into one CardLibParams. An existing CardLibParams
        // is returned as the same instance, not a copy.
        CardLibParams cardParams = null;

        // null means the config file is searched in the default locations, the same as new
        // CardLibParams(null).
        if (param == null) {
            cardParams = new CardLibParams(null);
        }
        else if (param instanceof String) {
            cardParams = new CardLibParams((String) param);
        }
        else if (param instanceof CardLibParams) {
            cardParams = (CardLibParams) param;
        }
        else {
            // Any other argument type is rejected, and the message names its runtime class.
            throw new PKIException("CardLib constructor failure with invalid param: " + param.getClass().getName());
        }

        return cardParams;
    }
}
