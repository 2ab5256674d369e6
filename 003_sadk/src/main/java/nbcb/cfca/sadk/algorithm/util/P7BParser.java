/*
 * Reads and writes P7B certificate bundles: a ContentInfo of type signedData whose SignedData
 * carries only certificates. parseP7B accepts raw DER or Base64 text, tells them apart with
 * ASN1Parser.isDERSequence, and returns the certificates in set order. The three generators all go
 * through generateP7BEncoding, which builds the SignedData and DER-encodes it. Its callers then
 * write the result to a file, write it to a stream, or return it as Base64.
 */
package nbcb.cfca.sadk.algorithm.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSet;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.SignedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * P7B证书链: PKCS#7 SignedData, 只含证书集合, 无签名者与内容.
 */
public final class P7BParser {

	private P7BParser() {
	}

	/**
	 * 解析P7B数据.
	 * 
	 * @param p7bData DER编码或Base64编码的P7B数据
	 * @return P7B中的证书, 按其中的次序
	 * @throws PKIException 数据不是P7B时
	 */
	public static X509Cert[] parseP7B(byte[] p7bData) throws PKIException {
		ASN1Set certificates;
		try {
			// Input that is not exactly one DER SEQUENCE is taken as Base64. A failure in
			// decoding, in the ContentInfo parse or in the SignedData parse is reported through
			// the single catch as invalid p7bData.
			byte[] encoding = ASN1Parser.isDERSequence(p7bData) ? p7bData : Base64.decode(p7bData);
			ContentInfo contentInfo = ContentInfo.getInstance(encoding);
			certificates = SignedData.getInstance(contentInfo.getContent()).getCertificates();
		} catch (Exception e) {
			throw new PKIException("parseP7B failure: invalid p7bData", e);
		}
		// The certificates field is optional in SignedData, so a well-formed structure can still
		// have nothing to return.
		if (certificates == null) {
			throw new PKIException("parseP7B failure: no certificates in p7bData");
		}
		X509Cert[] certs = new X509Cert[certificates.size()];
		for (int i = 0; i < certs.length; i++) {
			// Each set element is read as a Certificate and wrapped, so the array follows the
			// element order of the parsed set.
			certs[i] = new X509Cert(Certificate.getInstance(certificates.getObjectAt(i)));
		}
		return certs;
	}

	/**
	 * 生成DER编码的P7B文件.
	 * 
	 * @param certs 证书链
	 * @param outP7bFilePath P7B文件路径
	 * @throws PKIException 生成或写文件失败时
	 */
	public static void generateP7BFile(X509Cert[] certs, String outP7bFilePath) throws PKIException {
		FileOutputStream out = null;
		try {
			// Opening the file creates it or truncates it. The finally block hands the stream to
			// FileHelper even when writing fails, together with a message for a close failure.
			out = new FileOutputStream(outP7bFilePath);
			generateP7BFile(certs, out);
		} catch (IOException e) {
			throw new PKIException("generateP7BFile failure: " + outP7bFilePath, e);
		} finally {
			FileHelper.closedStream(out, "generateP7BFile close failure: " + outP7bFilePath);
		}
	}

	/**
	 * 将DER编码的P7B写入输出流, 输出流由调用者关闭.
	 * 
	 * @param certs 证书链
	 * @param out 输出流
	 * @throws PKIException 生成或写入失败时
	 */
	public static void generateP7BFile(X509Cert[] certs, OutputStream out) throws PKIException {
		try {
			// The whole encoding is built in memory before anything is written. A PKIException
			// from building passes through as it is; only an IOException is wrapped.
			out.write(generateP7BEncoding(certs));
		} catch (IOException e) {
			throw new PKIException("generateP7BFile failure: write p7b", e);
		}
	}

	/**
	 * @param certs 证书链
	 * @return Base64编码的P7B
	 * @throws PKIException 生成失败时
	 */
	public static byte[] generateP7BData(X509Cert[] certs) throws PKIException {
		return Base64.encode(generateP7BEncoding(certs));
	}

	private static byte[] generateP7BEncoding(X509Cert[] certs) throws PKIException {
		ASN1EncodableVector certificates = new ASN1EncodableVector();
		try {
			for (int i = 0; i < certs.length; i++) {
				// Each certificate is re-read from its encoding, so any bad encoding is reported
				// as invalid certs.
				certificates.add(Certificate.getInstance(certs[i].getEncoding()));
			}
		} catch (Exception e) {
			throw new PKIException("generateP7B failure: invalid certs", e);
		}
		// digestAlgorithms and signerInfos are empty sets, the encapsulated content is type data
		// with no content, and crls is absent. Because DER writes a SET's elements sorted by their
		// encodings, the certificates can come out in a different order than certs.
		SignedData signedData = new SignedData(new DERSet(), new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(certificates), null, new DERSet());
		return ASN1Parser.parseDERObj2Bytes(new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
	}
}
