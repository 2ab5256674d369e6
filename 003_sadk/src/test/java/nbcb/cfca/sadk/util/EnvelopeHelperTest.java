package nbcb.cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.envelope.EnvelopeDecryptHelper;
import nbcb.cfca.sadk.envelope.EnvelopeEncryptHelper;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Digital envelopes of a message and a file: an SM2 receiver with SM4 and an RSA receiver with
 * DESede each open theirs; a key that is not a receiver's is refused; an SM4 file envelope whose
 * content lies in several pieces opens too.
 */
public class EnvelopeHelperTest {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final Session session = P7TestKeys.session;

	@Test
	public void envelopeMessageAndFileForEachReceiver() throws Exception {
		byte[] message = "envelope message 数字信封".getBytes("UTF-8");
		// 100003 bytes is not a whole number of cipher blocks (100003 mod 16 = 3, and mod 8 = 3),
		// so the last block of both SM4 and DESede is padded.
		byte[] data = new byte[100003];
		// A fixed seed gives the same data on every run, so a failure can be repeated.
		new Random(11).nextBytes(data);
		File source = tmp.newFile("source.bin");
		FileOutputStream fos = new FileOutputStream(source);
		fos.write(data);
		fos.close();

		// The outsider has a valid SM2 key and certificate but is not among the envelope's
		// receivers.
		P7TestKeys outsider = P7TestKeys.sm2("Outsider");
		Object[][] receivers = { { P7TestKeys.sm2("SM2 Receiver"), "SM4/CBC/PKCS7Padding" },
				{ P7TestKeys.rsa("RSA Receiver"), "DESede/CBC/PKCS7Padding" } };
		for (Object[] r : receivers) {
			P7TestKeys receiver = (P7TestKeys) r[0];
			String symmetricAlg = (String) r[1];
			X509Cert[] certs = { receiver.cert };
			// The flag is true only for the first row (SM2 with SM4), which matches the pieces
			// test passing true for SM4.
			EnvelopeEncryptHelper helper = new EnvelopeEncryptHelper(receiver == receivers[0][0]);

			byte[] envelope = helper.envelopeMessage(message, symmetricAlg, certs, session, 0);
			assertArrayEquals(message, EnvelopeDecryptHelper.openEnvelopedMessage(envelope,
					receiver.keyPair.getPrivate(), receiver.cert, session));

			// The '/' characters become '_', e.g. "SM4_CBC_PKCS7Padding.env", so the name stays
			// one file in the temporary folder and each receiver gets its own file.
			String envelopedFile = new File(tmp.getRoot(), symmetricAlg.replace('/', '_') + ".env").getAbsolutePath();
			String outFile = envelopedFile + ".out";
			helper.envelopeFile(source.getAbsolutePath(), envelopedFile, symmetricAlg, certs, session, 0);
			EnvelopeDecryptHelper.openEnvelopedFile(envelopedFile, outFile, receiver.keyPair.getPrivate(),
					receiver.cert, session);
			assertArrayEquals(data, FileHelper.read(outFile));

			// Only a PKIException counts as a refusal; any other exception ends the test as an
			// error.
			try {
				EnvelopeDecryptHelper.openEnvelopedMessage(envelope, outsider.keyPair.getPrivate(),
						outsider.cert, session);
				fail("an outsider opened the message envelope");
			} catch (PKIException expected) {
			}
			try {
				EnvelopeDecryptHelper.openEnvelopedFile(envelopedFile, outFile, outsider.keyPair.getPrivate(),
						outsider.cert, session);
				fail("an outsider opened the file envelope");
			} catch (PKIException expected) {
			}
		}
	}

	@Test
	public void sm4FileEnvelopeInSeveralPieces() throws Exception {
		byte[] data = new byte[100003];
		new Random(12).nextBytes(data);
		File source = tmp.newFile("pieces.bin");
		FileHelper.write(source.getAbsolutePath(), data);
		P7TestKeys receiver = P7TestKeys.sm2("SM4 Pieces Receiver");
		String envelopedFile = new File(tmp.getRoot(), "pieces.env").getAbsolutePath();
		new EnvelopeEncryptHelper(true).envelopeFile(source.getAbsolutePath(), envelopedFile, "SM4/CBC/PKCS7Padding",
				new X509Cert[] { receiver.cert }, session, 0);

		// the encrypted content written again as a constructed OCTET STRING of two pieces
		ContentInfo info = ContentInfo.getInstance(FileHelper.read(envelopedFile));
		EnvelopedData enveloped = EnvelopedData.getInstance(info.getContent());
		EncryptedContentInfo content = enveloped.getEncryptedContentInfo();
		// These are the octets of the single encrypted-content string that envelopeFile wrote.
		byte[] encrypted = content.getEncryptedContent().getOctets();
		// The split at 70000 falls on a block boundary (70000 = 4375 × 16), and the second piece
		// holds the remaining 30016 of the 100016 padded bytes.
		ASN1OctetString[] pieces = { new DEROctetString(Arrays.copyOfRange(encrypted, 0, 70000)),
				new DEROctetString(Arrays.copyOfRange(encrypted, 70000, encrypted.length)) };
		// The cast selects the overload whose last argument is an ASN1Set, so no unprotected
		// attributes are written.
		EnvelopedData split = new EnvelopedData(null, enveloped.getRecipientInfos(), new EncryptedContentInfo(
				content.getContentType(), content.getContentEncryptionAlgorithm(), new BEROctetString(pieces)), (ASN1Set) null);
		// BER keeps the BEROctetString constructed from its two pieces; a DER encoding would fold
		// them back into one primitive string.
		FileHelper.write(envelopedFile, new ContentInfo(info.getContentType(), split).getEncoded(ASN1Encoding.BER));

		String outFile = envelopedFile + ".out";
		EnvelopeDecryptHelper.openEnvelopedFile(envelopedFile, outFile, receiver.keyPair.getPrivate(), receiver.cert,
				session);
		// Decryption has to join both pieces to give back the full 100003 bytes.
		assertArrayEquals(data, FileHelper.read(outFile));
	}
}
