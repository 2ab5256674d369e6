/*
 * Immutable settings for reaching one card: library path, password, card type, token or slot,
 * session count and timeout. It also holds the key index range and whether idle testing is
 * supported. The shorter constructors fill in the range 51 to 100 and turn idle testing on.
 * ECCCardP11 passes the object to C200CardP11.getInstance.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

public final class SM2CardInfo { 

    public final String p11LibPath;		//P11SDK路径
    public final String p11Password;	//P11SDK密码
    public final int    cardType;		//C200的卡类型标记
    public final int    cardToken;		//卡Token||卡所在slot
    public final int    cardSessionNumb;//P11SDK的Session数目
    public final int    cardSessionTimeout; //P11Session更新异常时间

    /**
     * Every constructor ends in the full one, which overwrites these initial values; they match
     * the defaults the shorter constructors pass.
     */
    private int minECCIndex = 51;//序号范围(51~100)
    private int maxECCIndex = 100;
    public final boolean supportIdleTest;

    /**
     * Delegates with the index range 51-100 and supportIdleTest set to true.
     */
    public SM2CardInfo(String p11LibPath, String p11Password, int cardType, int cardToken,
                       int cardSessionNumb, int cardSessionTimeout) {
        this(p11LibPath, p11Password, cardType, cardToken, cardSessionNumb, cardSessionTimeout, 51,
                100, true);

    }

    public SM2CardInfo(String p11LibPath, String p11Password, int cardType, int cardToken,
                       int cardSessionNumb, int cardSessionTimeout,int minECCIndex,int maxECCIndex) {
        this(p11LibPath, p11Password, cardType, cardToken, cardSessionNumb, cardSessionTimeout, minECCIndex,
                maxECCIndex, true);
    }

    /**
     * No argument is checked: a null path or password and an inverted index range are stored as
     * given.
     */
    public SM2CardInfo(String p11LibPath, String p11Password, int cardType,
                       int cardToken, int cardSessionNumb, int cardSessionTimeout,
                       int minECCIndex, int maxECCIndex, boolean supportIdleTest) {
        this.p11LibPath = p11LibPath;
        this.p11Password = p11Password;
        this.cardType = cardType;
        this.cardToken = cardToken;
        this.cardSessionNumb = cardSessionNumb;
        this.cardSessionTimeout = cardSessionTimeout;
        this.minECCIndex = minECCIndex;
        this.maxECCIndex = maxECCIndex;
        this.supportIdleTest = supportIdleTest;
    }

    public int getMinECCIndex() {
        return minECCIndex;
    }

    public int getMaxECCIndex() {
        return maxECCIndex;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardInfo [p11LibPath=");
        builder.append(p11LibPath);
        builder.append(", p11Password=");
        // The password is masked as ****** when set and printed as null when absent;
        // cardSessionTimeout is not printed.
        builder.append(p11Password == null ? null : "******");
        builder.append(", cardType=");
        builder.append(cardType);
        builder.append(", cardToken=");
        builder.append(cardToken);
        builder.append(", cardSessionNumb=");
        builder.append(cardSessionNumb);
        builder.append(", minECCIndex=");
        builder.append(minECCIndex);
        builder.append(", maxECCIndex=");
        builder.append(maxECCIndex);
        builder.append(", supportIdleTest=");
        builder.append(supportIdleTest);
        builder.append("]");
        return builder.toString();
    }
}
