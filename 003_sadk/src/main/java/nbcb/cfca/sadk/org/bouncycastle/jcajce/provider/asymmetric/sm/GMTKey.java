package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

/**
 * 国密SM2密钥: 公钥、私钥以及卡内密钥都可给出签名预处理所用的Z值.
 */
public interface GMTKey {

    /**
     * @return 默认用户标识(1234567812345678)下公钥的Z值, 32字节
     */
    byte[] getDefaultZ();
}
