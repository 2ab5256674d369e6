package nbcb.cfca.sadk.lib.crypto.hard.encryptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.Cipher;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

/**
 * Base for key-type encryptors: public-key encrypt and private-key decrypt run through a JCE
 * Cipher from the given provider, and any other key type goes to BCSoftLib.
 */
public abstract class AbsEncryptor
{
  final Provider provider;
  final String   mType;
  final int      sm2EncryptFormatProviderType;

  /** Constructor.
   *  @param	provider	The custom provider See {@link Provider}
   *  @param	mType		Mechanism Type
   *  @param	sm2EncryptFormatProviderType	SM2FormatType
   */
  protected AbsEncryptor(final Provider provider, final String mType, final int sm2EncryptFormatProviderType) throws Exception
  {
    this.provider                    = provider;
    this.mType                       = mType;
    this.sm2EncryptFormatProviderType = sm2EncryptFormatProviderType;
  }

  /**
   * Returns the key type name used in operation names.
   */
  public abstract String getKeyType();


  /** Encrypts data with the specified key and mechanism.
   *  @param	mechanism	Algorithm mechanism. See {@link Mechanism}
   *  @param	key			Key of the encrypt algorithm.
   *  @param	sourceData	Data you need to encrypt.
   *  @return	The encrypt data.
   *  @exception	Exception	An exception is thrown.
   */
  public byte[] encrypt(final Mechanism mechanism, final Key key, final byte[] sourceData) throws Exception
  {
    // Only a PublicKey takes the provider path, so a secret key or private key passed here is
    // handed to BCSoftLib unchanged.
    if (key instanceof PublicKey)   //PK
    {
      final Cipher cipher = Cipher.getInstance(mType, provider);
      cipher.init(Cipher.ENCRYPT_MODE, formatPublicKey((PublicKey)key));
      // The subclass may re-encode the cipher output here, for example to the configured SM2
      // format.
      return formatOutputEncryptData(cipher.doFinal(sourceData));
    }
    else                    //BCSoft处理
    {
      return BCSoftLib.INSTANCE().encrypt(mechanism, key, sourceData);
    }
  }


  /** Decrypts data with the specified key and mechanism.
   *  @param	mechanism	Algorithm mechanism. See {@link Mechanism}
   *  @param	key			Key of the decrypt algorithm.
   *  @param	encryptData	Data you need to decrypt.
   *  @return	The decrypt data.
   *  @exception	Exception	An exception is thrown.
   */
  public byte[] decrypt(final Mechanism mechanism, final Key key, final byte[] encryptData) throws Exception
  {
    // Only a PrivateKey takes the provider path; every other key type falls through to BCSoftLib.
    if (key instanceof PrivateKey)  //SK/DK
    {
      final Cipher cipher = Cipher.getInstance(mType, provider);
      cipher.init(Cipher.DECRYPT_MODE, formatPrivateKey((PrivateKey)key));
      // Input is re-encoded before doFinal, so the cipher sees the layout the provider expects.
      return cipher.doFinal(formatInputEncryptData(encryptData));
    }
    else              //BCSoft处理
    {
      return BCSoftLib.INSTANCE().decrypt(mechanism, key, encryptData);
    }

  }


  /** encrypt.
   *  @param	mechanism		The mechanism of encrypt
   *  @param	key				The key of encrypt
   *  @param	streamIn		The input stream data you need to encrypt.
   *  @param	streamOut		The encrypt data.
   *  @exception	Exception	An exception is thrown.
   *  @see Mechanism
   */
  public final void encrypt(final Mechanism mechanism, final Key key, final InputStream streamIn,
      final OutputStream streamOut) throws Exception
  {
    // The operation name prefixes every error message, for example "RSAEncrypt".
    final String optName = this.getKeyType() + "Encrypt";
    byte[] data = null;
    byte[] encryptData = null;
    // The whole payload is read into memory, and Iox.read caps it at MAX_LENGTH bytes.
    data = Iox.read(optName, streamIn);   //读Stream
    encryptData = this.encrypt(mechanism, key, data);
    Iox.write(optName, streamOut, encryptData);
  }


  /** decrypt.
   *  @param	mechanism		The mechanism of decrypt
   *  @param	key				The key of decrypt
   *  @param	streamIn		The input stream data you need to decrypt.
   *  @param	streamOut		The decrypt data.
   *  @exception	Exception	An exception is thrown.
   *  @see Mechanism
   */
  public final void decrypt(final Mechanism mechanism, final Key key, final InputStream streamIn,
      final OutputStream streamOut) throws Exception
  {
    final String optName = this.getKeyType() + "Decrypt";
    byte[] encryptData = null;
    byte[] decryptData = null;
    encryptData = Iox.read(optName, streamIn);  //读Stream
    decryptData = this.decrypt(mechanism, key, encryptData);
    Iox.write(optName, streamOut, decryptData);
  }

  /*
   * Utility
   */

  abstract PrivateKey formatPrivateKey(PrivateKey privateKey) throws Exception;

  abstract PublicKey formatPublicKey(PublicKey pubKey) throws Exception;

  abstract byte[] formatInputEncryptData(byte[] encryptData) throws Exception;

  abstract byte[] formatOutputEncryptData(byte[] encryptData) throws Exception;

  /**
   * Creates an appropriate helper for the given mechanism.
   * @param mechanism The mechanism to use. See {@link Mechanism}
   * @return An appropriate helper.
   * @throws Exception An error occurred.
   */
  public static AbsEncryptor createHelper(final Provider provider, final Mechanism mechanism,
      final int sm2EncryptFormatProviderType) throws Exception
  {
    // Stays null, and is returned as null, when the mechanism type names none of SM2, RSA or ECC.
    AbsEncryptor encryptor = null;
    if (mechanism == null)
    {
      throw new IllegalArgumentException("mechanism==null");
    }
    String mType = mechanism.getMechanismType();
    if (mType == null)
    {
      throw new IllegalArgumentException("mType==null");
    }
    // Upper-casing makes the substring checks below case-insensitive, and the upper-cased name is
    // also what Cipher.getInstance receives.
    mType = mType.toUpperCase();

    // Order matters: SM2 is tested before ECC, so a name containing both picks the SM2 encryptor.
    if (mType.contains("SM2"))
    {
      encryptor = new SM2Encryptor(provider, mType, sm2EncryptFormatProviderType);
    }
    else if (mType.contains("RSA"))
    {
      // -1 is passed because only SM2 uses the format type.
      encryptor = new RSAEncryptor(provider, mType, -1);
    }
    else if (mType.contains("ECC"))
    {
      // ECCEncryptor always throws from its constructor, so an EC mechanism makes this factory
      // throw UnsupportedOperationException.
      encryptor = new ECCEncryptor(provider, mType, -1);
    }
    return encryptor;
  }


}
