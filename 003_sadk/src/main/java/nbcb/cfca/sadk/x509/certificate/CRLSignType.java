/*
 * Maps a CRL signature algorithm, given either by name or by OID, to its name or to a new digest
 * engine. A static map built once when the class loads indexes each constant under both keys, so
 * either form works as a lookup key. An unknown key raises PKIException. The digest depends only
 * on the hash, so RSA and ECDSA constants with the same hash share an engine type, and SM2 uses
 * SM3.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nbcb.cfca.sadk.algorithm.common.GMObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA384Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA512Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;

/**
 * CRL签名类型.
 *
 */
enum CRLSignType {
	/**
	 * MD5WithRSA
	 */
	md5WithRSA("md5WithRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption.getId()),
	
	sha1WithRSA("sha1WithRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()),
	
	sha256WithRSA("sha256WithRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()),
	
	 sha384WithRSA("sha384WithRSAEncryption", PKCSObjectIdentifiers.sha384WithRSAEncryption.getId()),
	
	sha512WithRSA("sha512WithRSAEncryption", PKCSObjectIdentifiers.sha512WithRSAEncryption.getId()),
	
	sha1WithECDSA("sha1WithECDSAEncryption", PKCSObjectIdentifiers.sha1WithECEncryption.getId()),
	
	sha256WithECDSA("sha256WithECDSAEncryption", PKCSObjectIdentifiers.sha256WithECEncryption.getId()),
	
	sha384WithECDSA("sha384WithECDSAEncryption", PKCSObjectIdentifiers.sha384WithECEncryption.getId()),
	
	 sha512WithECDSA("sha512WithECDSAEncryption", PKCSObjectIdentifiers.sha512WithECEncryption.getId()),
	
	/**
	 * The last constant closes the list, so the static map declared after it sees all ten values.
	 */
	sm3WithSM2("sm3WithSM2Encryption", GMObjectIdentifiers.SM3WithSM2Encryption.getId());
	
	/**
	 * 签名算法名称
	 */
	final String signAlgName;
	
	/**
	 * 签名算法OID
	 */
	final String oid;
	
	/**
	 * CRL签名类型缓存
	 */
	private static final Map<String, CRLSignType> CRL_SIGN_TYPES = cacheCRLSignTypes();
	
	/**
	 * 
	 * @param signAlgName String
	 * @param oid String
	 */
	private CRLSignType(String signAlgName, String oid) {
		this.signAlgName = signAlgName;
		this.oid = oid;
	}//end-constructor

	/**
	 * 返回CRL签名类型.
	 * @param oid String
	 * @return String
	 * @throws PKIException PKIException
	 */
	static String getSignType(String oid) throws PKIException {
		// The map holds names as well as OIDs, so "sha256WithRSAEncryption" and the
		// sha256WithRSAEncryption OID both resolve to the same constant.
		CRLSignType value = CRL_SIGN_TYPES.get(oid);
		if (value == null) {
			throw new PKIException("CrlFile verify failure when invalid signatureAlgorithm --> " + oid);
		}//end-if
		
		// Returns the name rather than the OID, so a name passed in comes back unchanged.
		return value.signAlgName;
	}//end-method

	/**
	 * 返回摘要算法引擎.
	 * @param oid String
	 * @return Digest
	 * @throws PKIException PKIException
	 */
	static Digest getDigestEngine(String oid) throws PKIException {
		CRLSignType value = CRL_SIGN_TYPES.get(oid);
		if (value == null) {
			throw new PKIException("CrlFile verify failure when invalid signatureAlgorithm --> " + oid);
		}//end-if
		
		// A new engine is made on each call because digest engines keep running state between
		// updates.
		Digest engine = null;
		switch (value) {
		case md5WithRSA: {
			//md5
			engine = new MD5Digest();
			break;
		}
		
		// RSA and ECDSA constants fall through to a shared case because the digest depends only on
		// the hash; for example, both SHA-1 constants get a SHA1Digest.
		case sha1WithRSA:
		case sha1WithECDSA: {
			//sha1
			engine = new SHA1Digest();
			break;
		}
		
		case sha256WithRSA:
		case sha256WithECDSA: {
			//sha256
			engine = new SHA256Digest();
			break;
		}
		
		case sha384WithRSA:
		case sha384WithECDSA: {
			//sha384
			engine = new SHA384Digest();
			break;
		}
		
		case sha512WithRSA:
		case sha512WithECDSA: {
			//sha512
			engine = new SHA512Digest();
			break;
		}
		
		case sm3WithSM2: {
			//sm3
			engine = new SM3Digest();
			break;
		}
		
		// Every current constant has a case, so this is reached only if a constant is added
		// without one.
		default: {
			throw new PKIException("CrlFile verify failure when invalid signatureAlgorithm --> " + oid);
		}
		}//end-switch

		return engine;
	}//end-method

	/**
	 * 缓存CRL签名类型.
	 * @return Map<String, CRLSignType>
	 */
	private static final Map<String, CRLSignType> cacheCRLSignTypes() {
		// values() is already filled here because enum constants are initialized before the later
		// static field that calls this method.
		CRLSignType[] t = CRLSignType.values();
		// Capacity is twice the constant count because each constant is stored under two keys.
		Map<String, CRLSignType> m = new ConcurrentHashMap<String, CRLSignType>(t.length << 1);
		
		//indexed by both algorithm name and oid
		for (CRLSignType v : t) {
			m.put(v.signAlgName, v);
			m.put(v.oid, v);
		}//end-for
		
		return m;
	}//end-method
	
}//end-class
