/*
 * Provides SM2 encryption and decryption for AbsEncryptor through the provider's Cipher.
 * Encryption stays in the base class: the public key is converted for the provider, and the cipher
 * output is re-encoded by SM2Format according to sm2EncryptFormatProviderType. Decryption is
 * overridden. After checking the key and the length, it converts the private key and detects
 * whether the input is ASN.1 or raw. It then converts the input with SM2Format into the card's raw
 * layout and runs the cipher. Raw input is tried as C1C3C2 first and, if that fails, as C1C2C3.
 */
package nbcb.cfca.sadk.lib.crypto.hard.encryptor;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.Cipher;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2Format;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2FormatKey;
import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class SM2Encryptor extends AbsEncryptor
{

  protected SM2Encryptor(final Provider provider, final String mType, final int sm2EncryptFormatProviderType) throws Exception
  {
    super(provider, mType, sm2EncryptFormatProviderType);
  }

  /** <b>SM2Decrypt Operation:</b><br>
   * Accepts ASN1 (C1C3C2) data, or raw data tried first as C1C3C2 and then as C1C2C3.<br>
   * <br>
   * @param encryptData
   * @return The Decrypted data
   * @throws Exception
   */
  @Override
  public byte[] decrypt(final Mechanism mechType, final Key key, final byte[] encryptData) throws Exception
  {
    // Unlike the base class, a key that is not private is rejected here rather than handed to
    // BCSoftLib.
    if (!(key instanceof PrivateKey))
    {
      throw new IllegalArgumentException("SM2Decrypt Required PrivateKey");
    }
    // Null input, or input shorter than 96 bytes, is refused before any key conversion or cipher
    // lookup.
    if ((encryptData == null) || (encryptData.length < 96))
    {
      throw new IllegalArgumentException("SM2Decrypt Failure with encryptData shortage");
    }
    //--------
    PrivateKey hardKey = formatPrivateKey((PrivateKey)key);   //Key转换
    // One Cipher instance serves all three decode paths, and each helper calls init again, so the
    // C1C2C3 attempt starts from a fresh DECRYPT_MODE state.
    final Cipher cipher = Cipher.getInstance(mType, provider);
    byte[] decryptBytes = null;

    // ASN.1-encoded input is decoded only as C1C3C2 and has no fallback, so its exceptions reach
    // the caller directly.
    if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) //ASN1(C1C3C2)
    {
      decryptBytes = sm2DecryptASN1C1C3C2(cipher, hardKey, encryptData);
    }
    else
    {
      //对于Raw则需要优先尝试C1C3C2
      try
      {
        decryptBytes = sm2DecryptRAWC1C3C2(cipher, hardKey, encryptData);
      }
      catch (final Exception e)
      {
        //对Raw则再尝试C1C2C3
        decryptBytes = sm2DecryptRAWC1C2C3(cipher, hardKey, encryptData);
        // A null result attaches the C1C3C2 failure as the cause. If the C1C2C3 attempt throws
        // instead, that exception propagates and the first one is dropped.
        if (decryptBytes == null)  //最后尝试异常
        {
          throw new Exception("SM2Decrypt(C1C3C2 /C1C2C3 Failed)", e);
        }
      }
    }

    // The hex dump string is built only when debug logging is enabled.
    if (LoggerManager.debugLogger.isDebugEnabled())
    {
      LoggerManager.debugLogger.debug(
          "SM2Decrypt::<<<<<<Finished: decryptBytes=" + SADKDebugger.dump(decryptBytes));
    }
    return decryptBytes;
  }


  private final byte[] sm2DecryptASN1C1C3C2(final Cipher cipher, final PrivateKey hardKey, final byte[] encryptData) throws Exception
  {
    LoggerManager.debugLogger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Running");

    //-------ASN1(C1C3C2)转为实际卡的Raw-------
    final byte[] cardEncryptData = SM2Format.sm2DecryptInFormat(encryptData,
        1, sm2EncryptFormatProviderType);

    cipher.init(Cipher.DECRYPT_MODE, hardKey);
    final byte[] decryptBytes = cipher.doFinal(cardEncryptData);

    LoggerManager.debugLogger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
    return decryptBytes;
  }

  private final byte[] sm2DecryptRAWC1C3C2(final Cipher cipher, final PrivateKey hardKey,
      final byte[] encryptData) throws Exception
  {
    LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Running");

    //-------Raw(C1C3C2) 转为实际卡的Raw------
    final byte[] cardEncryptData = SM2Format.sm2DecryptInFormat(encryptData,
        4, sm2EncryptFormatProviderType);

    cipher.init(Cipher.DECRYPT_MODE, hardKey);
    final byte[] decryptBytes = cipher.doFinal(cardEncryptData);

    LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
    return decryptBytes;

  }

  /**
   * C1C2C3格式解密
   *
   * @param cipher
   * @param hardKey
   * @param encryptData
   */
  private final byte[] sm2DecryptRAWC1C2C3(final Cipher cipher, final PrivateKey hardKey,
      final byte[] encryptData) throws Exception
  {
    LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Running");

    //-------Raw(C1C2C3) 转为实际卡的Raw------
    final byte[] cardEncryptData = SM2Format.sm2DecryptInFormat(encryptData,
        16, sm2EncryptFormatProviderType);

    cipher.init(Cipher.DECRYPT_MODE, hardKey);
    final byte[] decryptBytes = cipher.doFinal(cardEncryptData);

    LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
    return decryptBytes;

  }


  @Override
  PrivateKey formatPrivateKey(final PrivateKey privateKey) throws Exception
  {
    PrivateKey jceKey = null;
    // A hardware key wrapper yields the JCE key it holds; any other private key is converted by
    // SM2FormatKey for this provider.
    if (privateKey instanceof InternalPrivateKey)
    {
      //从Hard Private Key拿到Internal JCE Private Key
      jceKey = ((InternalPrivateKey)privateKey).getInternalPrivateKey();
    }
    else
    {
      jceKey = SM2FormatKey.convertToProviderSM2PrivateKey(provider, privateKey);
    }
    return jceKey;
  }

  @Override
  PublicKey formatPublicKey(final PublicKey pubKey) throws Exception
  {
    return SM2FormatKey.convertToProviderSM2PublicKey(provider, pubKey);
  }

  /**
   * Returns the input unchanged. The base decrypt that calls this hook is overridden in this
   * class, and the override does its own conversion with SM2Format.
   */
  @Override
  byte[] formatInputEncryptData(final byte[] encryptData) throws Exception
  {
    // 不处理
    return encryptData;
  }

  @Override
  byte[] formatOutputEncryptData(final byte[] encryptData) throws Exception
  {
    // 对于SM2,需要处理编码格式
    return SM2Format.sm2EncryptOutFormat(encryptData, sm2EncryptFormatProviderType);
  }

  @Override
  public String getKeyType()
  {
    return "SM2";
  }
}
