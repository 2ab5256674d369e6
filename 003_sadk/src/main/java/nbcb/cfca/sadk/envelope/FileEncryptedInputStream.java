/*
 * An ASN.1 primitive that encodes as an OCTET STRING whose content is a file encrypted on the fly.
 * The constructor checks its inputs and works out the padded ciphertext length up front, so
 * encodedLength can report the size before any byte is read. encode then writes the tag and that
 * length and streams the file through SymmetricHelper.fileEncrypt into the output. Only mechanisms
 * named in SUPPORT_SET are accepted.
 */
package nbcb.cfca.sadk.envelope;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.algorithm.util.SymmetricParams;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1StreamPrimitive;
import nbcb.cfca.sadk.system.logging.LoggerManager;

final class FileEncryptedInputStream extends ASN1StreamPrimitive {

	/**
	 * Exact, case-sensitive mechanism names this stream can encrypt; the constructor rejects any
	 * other spelling.
	 */
	private static final Set<String> SUPPORT_SET = new HashSet<String>(8);
	static {
		 SUPPORT_SET.add("RC4");
		 SUPPORT_SET.add("DESede/CBC/PKCS7Padding");
		 SUPPORT_SET.add("DESede/ECB/PKCS7Padding");
		 SUPPORT_SET.add("SM4/CBC/PKCS7Padding");
		 SUPPORT_SET.add("SM4/ECB/PKCS7Padding");
		 SUPPORT_SET.add("SM4/OFB/PKCS7Padding");
		 SUPPORT_SET.add("AES/CBC/PKCS7Padding");
		 SUPPORT_SET.add("AES/ECB/PKCS7Padding");
	}

	private File sourceFile;
	private byte[] key;
	private Mechanism contentEncryptionAlg;
	private final long encodedFileLength;
	private final boolean useJNIFlag;

	/**
	 * Returns the argument only if it already is this type, otherwise null, with no conversion.
	 */
	static FileEncryptedInputStream getInstance(final Object obj) {
		FileEncryptedInputStream output = null;

		if (obj instanceof FileEncryptedInputStream) {
			output = (FileEncryptedInputStream) obj;
		}

		return output;
	}

	FileEncryptedInputStream(
	    final boolean useJNIFlag, final File sourceFile,
            final byte[] key, final Mechanism contentEncryptionAlg)
			throws PKIException {
		super();

		// A missing file reports length 0, so it fails here as well as an empty one.
		if (sourceFile == null || sourceFile.length() == 0) {
			throw new PKIException("MEncryptedInputStream@sourceFile is empty!");
		}

		if (key == null || key.length == 0) {
			throw new PKIException("MEncryptedInputStream@key is empty!");
		}

		if (contentEncryptionAlg == null) {
			throw new PKIException("MEncryptedInputStream@contentEncryptionAlg is empty!");
		}

		if (contentEncryptionAlg.getMechanismType() == null ) {
			throw new PKIException("MEncryptedInputStream@mechanismType is empty!");
		}

		final int blockSize = SymmetricParams
				.getBlockSize(contentEncryptionAlg.getMechanismType());

		// For example, with a 16-byte block a 100-byte file gives padd 4 and length 112. A 32-byte
		// file gives padd 0 and still gains a full block, 48 bytes, as PKCS7 padding requires. A
		// block size of 0 leaves the length unchanged.
		long encodedFileLength = sourceFile.length();

		if (blockSize != 0) {
			long padd = encodedFileLength % blockSize;
			encodedFileLength += (blockSize - padd);
		}


		if (!SUPPORT_SET.contains(contentEncryptionAlg.getMechanismType())) {
                    throw new PKIException(
                            "MEncryptedInputStream@can not support this algorithm:" + contentEncryptionAlg);
		}

		this.sourceFile = sourceFile;
		this.key = key;
		this.contentEncryptionAlg = contentEncryptionAlg;
		this.encodedFileLength = encodedFileLength;
		this.useJNIFlag = useJNIFlag;
	}

        @Override
	public int hashCode() {
		return 0;
	}

        @Override
	public boolean isConstructed() {
		return false;
	}

        @Override
	public int encodedLength() throws IOException {
		// One tag byte, then the length octets from calculateBodyLength, then the body; the int
		// casts depend on the caller's size cap.
		return 1 + calculateBodyLength((int) this.encodedFileLength)
				+ (int) this.encodedFileLength;
	}

        @Override
	public void encode(final ASN1OutputStream out) {

		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(this.sourceFile);

			// 0x04 is the OCTET STRING tag, written with a definite length to match isConstructed
			// returning false.
			write(out, 0x04);
			writeLength(out, (int) this.encodedFileLength);

			// This must produce exactly encodedFileLength bytes, or the body will not match the
			// length just written.
			SymmetricHelper.fileEncrypt(this.useJNIFlag,
                    this.contentEncryptionAlg, this.key, inputStream, outputStream(out));

		} catch (PKIException e) {
			// encode throws no checked exceptions, so failures become an unchecked
			// SecurityException, and PKIException messages pass through unchanged.
			throw new SecurityException(e.getMessage(), e);
		} catch (Exception e) {
			throw new SecurityException(("MEncryptedInputStream@Envelope failed: " + e.getMessage()), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// A failed close is logged, not thrown, so it does not replace the result of
					// the encryption.
					LoggerManager.exceptionLogger.error("envelopedMessage stream close failed", e);
				}
			}
		}

	}


        @Override
	public boolean asn1Equals(final ASN1Primitive o) {
		throw new UnsupportedOperationException("MEncryptedInputStream@asn1Equals");
	}

}
