package nbcb.cfca.sadk.lib.crypto.card.c200r;

final class C200RSACardConstval {

    private C200RSACardConstval(){}

    static final int MODULUS_BITLENGTH_MAX = 4096;
    static final int MODULUS_BITLENGTH_MIN = 1024;

    /**
     * 4096 >> 3 gives 512 bytes.
     */
    static final int MODULUS_LENGTH_MAX = MODULUS_BITLENGTH_MAX >> 3;
    /**
     * 公钥数据 byte[] 的字节长度
     */
    static final int PUB_KEY_DATA_LENGTH = 1028;

    /**
     * 私钥数据 byte[] 的字节长度
     */
    static final int PRI_KEY_DATA_LENGTH = 2820;

    /**
     * RSA公钥指数的字节长度上限
     * */
    static final int EXPONENT_LENGTH_MAX = 4;

    /** 调用底层JNI的方法成功, 0 是成功 其余的都是失败 */
    static final int JNI_CALL_SUCCESS = 0;

    /** RSA 密钥 用途 加解密 */
    static final int JNI_KEY_USAGE_ENCRYPT = 0x1;

    /** RSA 密钥 用途 签名验签 */
    static final int JNI_KEY_USAGE_SIGN = 0x2;

}
