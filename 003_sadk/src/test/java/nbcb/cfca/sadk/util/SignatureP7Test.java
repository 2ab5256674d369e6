package nbcb.cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Random;

import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.system.FileHelper;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * util.Signature with SM2 and RSA signers: P1 and P7 (attached, detached, by hash) over messages
 * and files, read-back of signer, content and digest, and refusal of changed data.
 */
public class SignatureP7Test {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final Session session = P7TestKeys.session;
	private static P7TestKeys sm2;
	private static P7TestKeys rsa;
	private static File sourceFile;
	/**
	 * This uses the platform charset, but signing and verifying both use this same array.
	 */
	private static final byte[] message = "PKCS#7 message 报文".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		sm2 = P7TestKeys.sm2("SM2 Signer");
		rsa = P7TestKeys.rsa("RSA Signer");
		// Past the 64 KiB buffer of the file hashers, so their chunked path runs.
		byte[] data = new byte[200000];
		new Random(7).nextBytes(data);
		sourceFile = tmp.newFile("source.bin");
		FileOutputStream fos = new FileOutputStream(sourceFile);
		fos.write(data);
		fos.close();
	}

	/**
	 * The SM2 digest is SM3 computed with the signer's public key; RSA uses plain SHA-256 to match
	 * sha256WithRSAEncryption.
	 */
	private static byte[] hashOf(P7TestKeys k, byte[] data) throws Exception {
		if (k == sm2) {
			return HashUtil.SM3HashData(data, (SM2PublicKey) k.keyPair.getPublic(), session, true);
		}
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] changed(byte[] data) {
		byte[] copy = data.clone();
		// Flips the lowest bit of the last byte; the input must not be empty.
		copy[copy.length - 1] ^= 1;
		return copy;
	}

	@Test
	public void p1MessageFileAndHash() throws Exception {
		for (P7TestKeys k : new P7TestKeys[] { sm2, rsa }) {
			Signature s = new Signature();
			byte[] sig = s.p1SignMessage(k.signAlg, message, k.keyPair.getPrivate(), session);
			assertTrue(s.p1VerifyMessage(k.signAlg, message, sig, k.keyPair.getPublic(), session));
			assertFalse(s.p1VerifyMessage(k.signAlg, changed(message), sig, k.keyPair.getPublic(), session));

			byte[] hash = hashOf(k, message);
			// A signature made over the message also verifies by hash, so both paths work on the
			// same digest.
			assertTrue(s.p1VerifyByHash(k.signAlg, hash, sig, k.keyPair.getPublic(), session));
			byte[] hashSig = s.p1SignByHash(k.signAlg, hash, k.keyPair.getPrivate(), session);
			// The reverse also holds: a signature made by hash verifies over the message.
			assertTrue(s.p1VerifyMessage(k.signAlg, message, hashSig, k.keyPair.getPublic(), session));

			String path = sourceFile.getAbsolutePath();
			byte[] fileSig = s.p1SignFile(k.signAlg, path, k.keyPair.getPrivate(), session);
			assertTrue(s.p1VerifyFile(k.signAlg, path, fileSig, k.keyPair.getPublic(), session));
			// sig was made over the message and not the file, so it must be refused.
			assertFalse(s.p1VerifyFile(k.signAlg, path, sig, k.keyPair.getPublic(), session));
		}
	}

	@Test
	public void p7MessageAttachDetachAndHash() throws Exception {
		for (P7TestKeys k : new P7TestKeys[] { sm2, rsa }) {
			String digest = k == sm2 ? "SM3" : "SHA256";
			Signature s = new Signature();
			byte[] attached = s.p7SignMessageAttach(k.signAlg, message, k.keyPair.getPrivate(), k.cert, session);
			assertTrue(s.p7VerifyMessageAttach(attached, session));
			// without a session the software one verifies
			assertTrue(s.p7VerifyMessageAttach(attached, null));
			// After a verify, the getters report the SignedData that was just checked.
			assertArrayEquals(message, s.getSourceData());
			assertArrayEquals(k.cert.getEncoding(), s.getSignerCert().getEncoding());
			assertEquals(digest, s.getDigestAlgorithm());
			assertArrayEquals(message, s.getContentFromP7SignData(attached));
			assertArrayEquals(k.cert.getEncoding(), s.getSignerX509CertFromP7SignData(attached).getEncoding());
			assertEquals(digest, s.getDigestAlgorithmFromP7SignData(attached));
			// No timestamp was attached, so none is read back.
			assertNull(s.getTimeFromTimeStamp(attached));
			// getSignature gives the signature value of the P7 just verified, which
			// withChangedSignature searches for.
			assertFalse(s.p7VerifyMessageAttach(withChangedSignature(attached, s.getSignature()), session));

			byte[] detached = s.p7SignMessageDetach(k.signAlg, message, k.keyPair.getPrivate(), k.cert, session);
			assertTrue(s.p7VerifyMessageDetach(message, detached, session));
			assertFalse(s.p7VerifyMessageDetach(changed(message), detached, session));

			byte[] hash = hashOf(k, message);
			byte[] byHash = s.p7SignByHash(k.signAlg, hash, k.keyPair.getPrivate(), k.cert, session);
			assertTrue(s.p7VerifyByHash(hash, byHash, session));
			// A P7 signed by hash has the same form as a detached signature over the message.
			assertTrue(s.p7VerifyMessageDetach(message, byHash, session));
			assertFalse(s.p7VerifyByHash(hashOf(k, changed(message)), byHash, session));
		}
	}

	@Test
	public void p7FileAttachAndDetach() throws Exception {
		for (P7TestKeys k : new P7TestKeys[] { sm2, rsa }) {
			Signature s = new Signature();
			String source = sourceFile.getAbsolutePath();
			String signedFile = new File(tmp.getRoot(), k.signAlg + ".p7s").getAbsolutePath();
			String outFile = new File(tmp.getRoot(), k.signAlg + ".out").getAbsolutePath();
			s.p7SignFileAttach(k.signAlg, source, signedFile, k.keyPair.getPrivate(), k.cert, session);
			assertTrue(s.p7VerifyFileAttach(signedFile, outFile, session));
			assertArrayEquals(FileHelper.read(source), FileHelper.read(outFile));
			assertArrayEquals(k.cert.getEncoding(), s.getSignerCert().getEncoding());
			assertEquals(k == sm2 ? "SM3" : "SHA256", s.getDigestAlgorithm());

			// The signed file is the same SignedData as an attached message signature.
			assertTrue(s.p7VerifyMessageAttach(FileHelper.read(signedFile), session));
			// Flips one bit of the middle byte; the pointer is moved back after read because read
			// advanced it by one.
			RandomAccessFile raf = new RandomAccessFile(signedFile, "rw");
			raf.seek(raf.length() / 2);
			int b = raf.read();
			raf.seek(raf.length() / 2);
			raf.write(b ^ 1);
			raf.close();
			assertFalse(s.p7VerifyFileAttach(signedFile, outFile, session));

			byte[] detached = s.p7SignFileDetach(k.signAlg, source, k.keyPair.getPrivate(), k.cert, session);
			assertTrue(s.p7VerifyFileDetach(source, detached, session));
			assertFalse(s.p7VerifyFileDetach(outFile, detached, session));
		}
	}

	/** The P7 with one bit of its signature value flipped. */
	private static byte[] withChangedSignature(byte[] base64P7, byte[] signature) {
		byte[] der = Base64.decode(base64P7);
		// The last 16 bytes of the signature value locate it in the DER; both SM2 and RSA
		// signatures are longer than that.
		int tail = 16;
		// The first match wins, and 16 bytes make a chance match elsewhere in the P7 unlikely.
		for (int i = 0; i + tail <= der.length; i++) {
			boolean match = true;
			for (int j = 0; j < tail && match; j++) {
				match = der[i + j] == signature[signature.length - tail + j];
			}
			if (match) {
				// Flips the last byte of the signature value; the result is DER, not Base64.
				der[i + tail - 1] ^= 1;
				return der;
			}
		}
		// Reached when the signature bytes are not found in the P7 as they stand.
		throw new AssertionError("signature value not found in the P7");
	}
}
