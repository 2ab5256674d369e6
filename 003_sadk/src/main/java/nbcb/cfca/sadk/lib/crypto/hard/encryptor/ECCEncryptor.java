/*
 * Marks ECC encryption as unsupported on this path. The constructor passes its arguments to the
 * base class and then always throws UnsupportedOperationException, so no instance is ever
 * returned, and the encrypt and decrypt overrides throw as well. Its format hooks hand keys and
 * data back unchanged.
 */
package nbcb.cfca.sadk.lib.crypto.hard.encryptor;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;

public final class ECCEncryptor extends AbsEncryptor
{

  /**
   * Constructor.
   *
   * @param provider
   * @param mType
   * @param sm2EncryptFormatProviderType
   */
  public ECCEncryptor(final Provider provider, final String mType,
      final int sm2EncryptFormatProviderType) throws Exception
  {
    super(provider, mType, sm2EncryptFormatProviderType);
    // Because this throws after super, AbsEncryptor.createHelper fails for any mechanism type that
    // contains ECC but neither SM2 nor RSA, instead of returning an encryptor.
    throw new UnsupportedOperationException("HardLib do not support ECCEncrypt/ECCDecrypt");
  }

  @Override
  public String getKeyType()
  {
    return "ECC";
  }

  @Override
  PrivateKey formatPrivateKey(final PrivateKey privateKey) throws Exception
  {
    return privateKey;
  }

  @Override
  PublicKey formatPublicKey(final PublicKey publicKey) throws Exception
  {
    return publicKey;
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


  @Override
  public byte[] encrypt(final Mechanism mechanism, final Key key, final byte[] sourceData) throws Exception
  {
    throw new UnsupportedOperationException("HardLib do not support ECCEncrypt");
  }

  @Override
  public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws Exception
  {
    throw new UnsupportedOperationException("HardLib do not support ECCDecrypt");
  }

}
