/*
 * Wraps a parsed X.509 Certificate structure together with its DER encoding. The byte-array, path
 * and stream constructors all pass their bytes through decodeCertificate, which accepts DER,
 * Base64 or PEM, and then reach the Certificate constructor, which re-encodes the structure to
 * DER. The accessors read fields straight from the structure. getPublicKey builds the key on first
 * use and caches it, sending SM2 keys to SM2PublicKey and all others through a BouncyCastle
 * KeyFactory. The key-type checks compare SubjectPublicKeyInfo OIDs, while verify,
 * generateRecipientIdentifier and isRecipent serve signature checks and CMS envelope recipients.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;

/**
 * X.509数字证书.
 * 
 * 可由DER编码、Base64编码或PEM格式的证书数据, 证书文件, 输入流构造.
 * SM2证书(公钥曲线为sm2p256v1)的公钥以{@link SM2PublicKey}给出.
 */
public class X509Cert {

	/**
	 * 证书结构
	 */
	private final Certificate certificate;

	/**
	 * 证书的DER编码
	 */
	private final byte[] encoding;

	/**
	 * 证书公钥(首次取用时生成)
	 */
	private PublicKey publicKey;

	/**
	 * @param certData 证书数据: DER编码, Base64编码或PEM格式
	 * @throws PKIException 数据不是证书时
	 */
	public X509Cert(byte[] certData) throws PKIException {
		// The data is decoded inside the this(...) argument, because the delegating call has to
		// come first. Bad data therefore fails before any field is set.
		this(decodeCertificate(certData));
	}

	/**
	 * @param certPath 证书文件路径, 内容为DER编码, Base64编码或PEM格式
	 * @throws PKIException 文件读取失败或内容不是证书时
	 */
	public X509Cert(String certPath) throws PKIException {
		// The file's bytes then take the same decoding path as the byte-array constructor.
		this(FileHelper.read(certPath));
	}

	/**
	 * 读取输入流至结束, 输入流由调用者关闭.
	 * 
	 * @param certStream 证书数据流, 内容为DER编码, Base64编码或PEM格式
	 * @throws PKIException 读取失败或内容不是证书时
	 */
	public X509Cert(InputStream certStream) throws PKIException {
		this(FileHelper.read(certStream));
	}

	/**
	 * @param certificate 证书结构
	 * @throws PKIException 证书无法编码时
	 */
	public X509Cert(Certificate certificate) throws PKIException {
		if (certificate == null) {
			throw new PKIException("X509Cert failure: missing certificate");
		}
		this.certificate = certificate;
		// The encoding is produced from the parsed structure, not kept from the input. A Base64 or
		// PEM input therefore still yields DER from getEncoding.
		this.encoding = ASN1Parser.parseDERObj2Bytes(certificate);
	}

	private static Certificate decodeCertificate(byte[] certData) throws PKIException {
		if (certData == null) {
			throw new PKIException("X509Cert failure: missing certData");
		}
		byte[] derData = certData;
		try {
			// Input that ASN1Parser already sees as a DER SEQUENCE is parsed directly. Anything
			// else is treated as text: PEM armour is stripped, then the text is Base64-decoded,
			// and Base64 decoding skips line breaks.
			if (!ASN1Parser.isDERSequence(certData)) {
				derData = Base64.decode(pemBody(Strings.fromByteArray(certData)));
			}
			return Certificate.getInstance(derData);
		} catch (Exception e) {
			throw new PKIException("X509Cert failure: invalid certificate data", e);
		}
	}

	/**
	 * PEM格式取BEGIN行与END行之间的Base64文本, 其它文本原样返回.
	 */
	private static String pemBody(String text) {
		int begin = text.indexOf("-----BEGIN");
		if (begin < 0) {
			return text;
		}
		// Skips the 10 characters of "-----BEGIN" and finds the dashes that close the label. For
		// "-----BEGIN CERTIFICATE-----\nMIIB...", the closing dashes start at 22, so the body
		// starts at 27, the newline.
		int bodyStart = text.indexOf("-----", begin + 10) + 5;
		int end = text.indexOf("-----END", bodyStart);
		// If no "-----END" follows the body, end is -1 and substring throws, which
		// decodeCertificate wraps as invalid data.
		return text.substring(bodyStart, end);
	}

	/**
	 * @return 证书的DER编码
	 */
	public byte[] getEncoding() {
		// The array is returned as held, so a caller that modifies it changes this certificate's
		// encoding.
		return this.encoding;
	}

	/**
	 * @return 证书序列号
	 */
	public BigInteger getSerialNumber() {
		return this.certificate.getSerialNumber().getValue();
	}

	/**
	 * @return 十六进制证书序列号
	 */
	public String getStringSerialNumber() {
		// Lowercase hex with no leading zeros; for example, serial 255 gives "ff".
		return getSerialNumber().toString(16);
	}

	/**
	 * @return 颁发者名称(CFCAStyle)
	 */
	public String getIssuer() {
		return new X500Name(CFCAStyle.INSTANCE, this.certificate.getIssuer()).toString();
	}

	/**
	 * @return 颁发者名称
	 */
	public X500Name getIssuerX500Name() {
		return this.certificate.getIssuer();
	}

	/**
	 * @return 主题名称(CFCAStyle)
	 */
	public String getSubject() {
		return new X500Name(CFCAStyle.INSTANCE, this.certificate.getSubject()).toString();
	}

	/**
	 * @return 有效期起始时间
	 */
	public Date getNotBefore() {
		return this.certificate.getStartDate().getDate();
	}

	/**
	 * @return 有效期结束时间
	 */
	public Date getNotAfter() {
		return this.certificate.getEndDate().getDate();
	}

	/**
	 * @return 公钥算法OID, SM2与ECC证书均为id-ecPublicKey(1.2.840.10045.2.1)
	 */
	public String getPublicKeyAlgorithmOID() {
		// The result is a dotted OID string, which getPublicKey also passes to KeyFactory as the
		// algorithm name.
		return this.certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
	}

	/**
	 * 证书公钥: SM2证书为{@link SM2PublicKey}, RSA与ECC证书为BouncyCastle的公钥.
	 * 
	 * @return 公钥
	 * @throws PKIException 公钥无法解码时
	 */
	public PublicKey getPublicKey() throws PKIException {
		// Only a successful build is stored. After a failure the field stays null, so the next
		// call tries again.
		if (this.publicKey == null) {
			SubjectPublicKeyInfo spki = this.certificate.getSubjectPublicKeyInfo();
			try {
				byte[] spkiEncoding = ASN1Parser.parseDERObj2Bytes(spki);
				// SM2 is checked first because SM2 keys can also carry id-ecPublicKey and would
				// otherwise be sent to the EC KeyFactory.
				if (isSM2Cert()) {
					this.publicKey = new SM2PublicKey(spkiEncoding);
				} else {
					KeyFactory keyFactory = KeyFactory.getInstance(getPublicKeyAlgorithmOID(), Providers.BC);
					this.publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(spkiEncoding));
				}
			} catch (PKIException e) {
				throw e;
			} catch (Exception e) {
				throw new PKIException("getPublicKey failure: " + spki.getAlgorithm().getAlgorithm(), e);
			}
		}
		return this.publicKey;
	}

	/**
	 * @return 公钥为SM2(曲线sm2p256v1)时为true
	 */
	public boolean isSM2Cert() {
		AlgorithmIdentifier keyAlgorithm = this.certificate.getSubjectPublicKeyInfo().getAlgorithm();
		// Two encodings count as SM2: sm2p256v1 given as the algorithm itself, or id-ecPublicKey
		// with sm2p256v1 as its parameters.
		if (GMObjectIdentifiers.sm2p256v1.equals(keyAlgorithm.getAlgorithm())) {
			return true;
		}
		return X9ObjectIdentifiers.id_ecPublicKey.equals(keyAlgorithm.getAlgorithm())
				&& GMObjectIdentifiers.sm2p256v1.equals(keyAlgorithm.getParameters());
	}

	/**
	 * @return 公钥为SM2以外的椭圆曲线时为true
	 */
	public boolean isECCCert() {
		// isECCCert and isSM2Cert are never both true. A key whose algorithm OID is sm2p256v1
		// itself is not ECC, because it is not id-ecPublicKey.
		return X9ObjectIdentifiers.id_ecPublicKey.equals(
				this.certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm()) && !isSM2Cert();
	}

	/**
	 * @return 公钥为RSA时为true
	 */
	public boolean isRSACert() {
		return PKCSObjectIdentifiers.rsaEncryption.equals(
				this.certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
	}

	/**
	 * @return 基本约束扩展项标明为CA时为true
	 * @throws PKIException 基本约束扩展项无法解码时
	 */
	public boolean isCACert() throws PKIException {
		try {
			// A missing extension gives false. Any decoding exception is reported as an invalid
			// BasicConstraints.
			BasicConstraints basicConstraints = BasicConstraints.fromExtensions(getExtensionsData());
			return basicConstraints != null && basicConstraints.isCA();
		} catch (Exception e) {
			throw new PKIException("isCACert failure: invalid BasicConstraints", e);
		}
	}

	/**
	 * @return 扩展项, 证书无扩展项时为null
	 */
	public Extensions getExtensionsData() {
		return this.certificate.getTBSCertificate().getExtensions();
	}

	/**
	 * @param oid 扩展项OID
	 * @return 扩展项值(OCTET STRING)的DER编码, 无此扩展项时为null
	 * @throws PKIException 编码失败时
	 */
	public byte[] getExtensionByteData(ASN1ObjectIdentifier oid) throws PKIException {
		Extensions extensions = getExtensionsData();
		if (extensions == null) {
			return null;
		}
		Extension extension = extensions.getExtension(oid);
		if (extension == null) {
			return null;
		}
		// Returns the DER of the OCTET STRING including its tag and length, not the inner
		// extension value, so callers must unwrap it.
		return ASN1Parser.parseDERObj2Bytes(extension.getExtnValue());
	}

	/**
	 * @return 主题密钥标识符, 无此扩展项时为null
	 */
	public SubjectKeyIdentifier getSubjectKeyIdentifier() {
		Extensions extensions = getExtensionsData();
		return extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
	}

	/**
	 * @return 颁发机构密钥标识符, 无此扩展项时为null
	 */
	public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
		Extensions extensions = getExtensionsData();
		return extensions == null ? null : AuthorityKeyIdentifier.fromExtensions(extensions);
	}

	/**
	 * @return CRL颁发点, 无此扩展项时为null
	 */
	public CRLDistPoint getCRLDistributionPoints() {
		Extensions extensions = getExtensionsData();
		if (extensions == null) {
			return null;
		}
		return CRLDistPoint.getInstance(extensions.getExtensionParsedValue(Extension.cRLDistributionPoints));
	}

	/**
	 * 用颁发者公钥验证证书签名(签名算法由证书给出; SM3withSM2含默认用户标识的Z值).
	 * 
	 * @param issuerPublicKey 颁发者公钥
	 * @return 签名正确时为true
	 * @throws PKIException 公钥与签名算法不符或验证无法进行时
	 */
	public boolean verify(PublicKey issuerPublicKey) throws PKIException {
		if (issuerPublicKey == null) {
			throw new PKIException("verify failure: missing issuerPublicKey");
		}
		ASN1ObjectIdentifier signatureAlgorithm = this.certificate.getSignatureAlgorithm().getAlgorithm();
		try {
			// The JCA algorithm name is the certificate's own signature OID string, resolved
			// against the bundled provider instance.
			Signature verifier = Signature.getInstance(signatureAlgorithm.getId(), Providers.BC);
			verifier.initVerify(issuerPublicKey);
			// The TBS part is re-encoded to DER before verifying, because the signature covers
			// those DER bytes.
			verifier.update(ASN1Parser.parseDERObj2Bytes(this.certificate.getTBSCertificate()));
			return verifier.verify(this.certificate.getSignature().getOctets());
		} catch (Exception e) {
			throw new PKIException("verify failure with signatureAlgorithm: " + signatureAlgorithm, e);
		}
	}

	/**
	 * 按策略生成数字信封的接收者标识.
	 * 
	 * @param recipientPolicy 0: 颁发者和序列号; 1: 主题密钥标识符
	 * @return 接收者标识
	 * @throws PKIException 策略无效或证书无主题密钥标识符时
	 */
	public RecipientIdentifier generateRecipientIdentifier(int recipientPolicy) throws PKIException {
		if (recipientPolicy == 0) {
			// Policy 0 uses the issuer name and serial number, the untagged choice of
			// RecipientIdentifier.
			return new RecipientIdentifier(new IssuerAndSerialNumber(getIssuerX500Name(), getSerialNumber()));
		}
		if (recipientPolicy == 1) {
			SubjectKeyIdentifier subjectKeyIdentifier = getSubjectKeyIdentifier();
			if (subjectKeyIdentifier == null) {
				throw new PKIException("generateRecipientIdentifier failure: missing SubjectKeyIdentifier");
			}
			// Policy 1 wraps the key identifier in an OCTET STRING, which RecipientIdentifier
			// holds as its tagged choice; isRecipent tells the two apart by that tag.
			return new RecipientIdentifier(new DEROctetString(subjectKeyIdentifier.getKeyIdentifier()));
		}
		throw new PKIException("generateRecipientIdentifier failure: invalid recipientPolicy=" + recipientPolicy);
	}

	/**
	 * @param recipientInfo 数字信封的接收者信息
	 * @return 接收者标识(颁发者和序列号, 或主题密钥标识符)指向本证书时为true
	 */
	public boolean isRecipent(KeyTransRecipientInfo recipientInfo) {
		RecipientIdentifier recipientIdentifier = recipientInfo.getRecipientIdentifier();
		ASN1Encodable id = recipientIdentifier.getId();
		// A tagged identifier holds a subject key identifier. A certificate without that extension
		// never matches it.
		if (recipientIdentifier.isTagged()) {
			SubjectKeyIdentifier subjectKeyIdentifier = getSubjectKeyIdentifier();
			return subjectKeyIdentifier != null && Arrays.equals(subjectKeyIdentifier.getKeyIdentifier(),
					ASN1OctetString.getInstance(id).getOctets());
		}
		IssuerAndSerialNumber issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(id);
		// The issuer name and the serial number must both match. Comparing the serial alone would
		// match certificates from other issuers.
		return getIssuerX500Name().equals(issuerAndSerialNumber.getName())
				&& getSerialNumber().equals(issuerAndSerialNumber.getSerialNumber().getValue());
	}

	@Override
	public String toString() {
		// Every part is read from the structure on each call.
		StringBuffer buffer = new StringBuffer();
		buffer.append("X509Cert [subject=").append(getSubject());
		buffer.append(", issuer=").append(getIssuer());
		buffer.append(", serialNumber=").append(getStringSerialNumber());
		buffer.append(", notBefore=").append(getNotBefore());
		buffer.append(", notAfter=").append(getNotAfter());
		buffer.append(", publicKeyAlgorithm=").append(getPublicKeyAlgorithmOID());
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * 解码RSA/ECC公钥与验证证书签名所用的BouncyCastle提供者.
	 */
	private static final class Providers {
		/**
		 * Being in a nested holder, the provider is created when Providers.BC is first used. It is
		 * passed to getInstance as an instance, so the lookups do not depend on which providers
		 * are installed.
		 */
		static final Provider BC = new BouncyCastleProvider();
	}
}
