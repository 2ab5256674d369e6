/*
 * Supplies the RSA behaviour for AbsEncryptor. The base class runs the provider Cipher for
 * public-key encryption and private-key decryption; this subclass only adapts private keys and
 * leaves public keys and cipher data as they come.
 */
package nbcb.cfca.sadk.lib.crypto.hard.encryptor;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;

public final class RSAEncryptor extends AbsEncryptor
{

  /**
   * Constructor.
   *
   * @see AbsEncryptor#AbsEncryptor
   * @param provider
   * @param mType
   * @param sm2EncryptFormatProviderType
   */
  protected RSAEncryptor(final Provider provider, final String mType, final int sm2EncryptFormatProviderType) throws Exception
  {
    super(provider, mType, sm2EncryptFormatProviderType);
  }

  @Override
  public String getKeyType()
  {
    return "RSA";
  }

  @Override
  PrivateKey formatPrivateKey(final PrivateKey privateKey) throws Exception
  {
    PrivateKey jceKey = privateKey;
    // A hardware key wrapper is unwrapped to the JCE private key it holds, so Cipher.init receives
    // the inner key; any other private key passes through unchanged.
    if (privateKey instanceof InternalPrivateKey)
    {
      //从Hard Private Key拿到Internal JCE Private Key
      jceKey = ((InternalPrivateKey)privateKey).getInternalPrivateKey();
    }
    return jceKey;
  }

  @Override
  PublicKey formatPublicKey(final PublicKey pubKey) throws Exception
  {
    return pubKey;
  }

  @Override
  byte[] formatInputEncryptData(final byte[] encryptData) throws Exception
  {
    return encryptData;
  }

  @Override
  byte[] formatOutputEncryptData(final byte[] encryptData) throws Exception
  {
    return encryptData;
  }

}
