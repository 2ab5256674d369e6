/*
 * Signs and verifies an already computed hash with SM2 through a JCE Signature from the given
 * provider. The Signature algorithm name is looked up once, from the provider of the first
 * instance built, and is kept in a static field for all later instances. Keys are converted to the
 * provider's SM2 key types. Signature values pass through SM2Format: outgoing values after
 * signing, and incoming values before verifying, where asn1Format steers the conversion. Both
 * paths check the hash length against mType first.
 */
package nbcb.cfca.sadk.lib.crypto.hard.signer;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import nbcb.cfca.sadk.lib.crypto.hard.format.HashLengths;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2Decide;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2Format;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2FormatKey;
import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 国密SM2签名实现
 * 
 */
public final class SM2Signer extends AbsSigner {

    /**
     * Being static, this is set by the first constructor call and reused by every later instance,
     * whatever provider that instance has.
     */
    private static String signByHashName = null;

    protected SM2Signer(Provider provider, String jceHashName, boolean asn1Format) throws Exception {
        super(provider, jceHashName, asn1Format);
        // The lookup and its log line run only while the name is still null, which in practice
        // means on the first construction.
        if (signByHashName == null) {
            signByHashName = SM2Decide.getSignByHashName(provider);
            LoggerManager.systemLogger.info("SM2SignByHashName: " + signByHashName);
        }
    }

    /**
     * 将 InternalPrivateKey 转换为 JCE privateKey
     */
    @Override
    PrivateKey formatPrivateKey(PrivateKey privateKey) throws Exception {
        PrivateKey jceKey = null;
        if (privateKey instanceof InternalPrivateKey) {
            jceKey = ((InternalPrivateKey) privateKey).getInternalPrivateKey();
        } else {
            // Keys that are not InternalPrivateKey are converted to the provider's own SM2 private
            // key type before Signature.initSign.
            jceKey = SM2FormatKey.convertToProviderSM2PrivateKey(provider, privateKey);
        }
        return jceKey;
    }

    /**
     * 将公钥转换为 Provider 的 SM2 publicKey
     */
    @Override
    PublicKey formatPublicKey(PublicKey publicKey) throws Exception {
        return SM2FormatKey.convertToProviderSM2PublicKey(provider, publicKey);
    }

    /**
     * 将传入的签名值转换为 SM2 需要的值
     */
    @Override
    byte[] formatInputSignValue(byte[] input) throws Exception {
        // The asn1Format flag is used only here, on the incoming side; the outgoing conversion
        // takes only mType.
        return SM2Format.signedInFormat(mType, input, asn1Format);
    }

    /**
     * 将传出的签名值转换为 SM2 需要的值
     */
    @Override
    byte[] formatOutputSignValue(byte[] output) throws Exception {
        return SM2Format.signedOutFormat(mType, output);
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws Exception {
        HashLengths.checkHashLength(mType, hashValue);

        Signature signature = Signature.getInstance(signByHashName, provider);
        signature.initSign(formatPrivateKey(privateKey));
        // The hash itself, not the message, is fed to the Signature, which is why the name
        // resolved for signing by hash is used.
        signature.update(hashValue);

        byte[] signData = signature.sign();
        // The provider's raw signature is converted before it is returned to the caller.
        return formatOutputSignValue(signData);
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signData) throws Exception {

        HashLengths.checkHashLength(mType, hashValue);

        Signature signature = Signature.getInstance(signByHashName, provider);
        signature.initVerify(formatPublicKey(publicKey));
        signature.update(hashValue);
        // The incoming signature is converted to the form the provider expects before verify.
        return signature.verify(formatInputSignValue(signData));
    }

    @Override
    public int setEccLength(PrivateKey privateKey) throws Exception {
        // Fixed at 32, the byte length of SM2's 256-bit curve.
        return 32;
    }
}
