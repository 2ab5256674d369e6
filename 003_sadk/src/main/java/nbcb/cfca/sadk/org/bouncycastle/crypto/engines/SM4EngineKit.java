package nbcb.cfca.sadk.org.bouncycastle.crypto.engines;

/**
 * SM4分组密码算法(GB/T 32907), 由SM4Engine计算.
 */
public class SM4EngineKit extends SM4Engine {
}
