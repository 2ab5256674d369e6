/*
 * Writes a source file into DER output as a primitive OCTET STRING, copying the bytes from disk in
 * 64 KB chunks when encode runs rather than loading them. The constructor fixes the content length
 * from the file's size, and encodedLength and encode both rely on that one value.
 */
package nbcb.cfca.sadk.algorithm.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1StreamPrimitive;

/**
 * The content of an attached file signature: an OCTET STRING whose value is the source file,
 * copied from the file while the signed file is written, so the file is never held in memory.
 */
public final class PKCS7AttachSourceFile extends ASN1StreamPrimitive {

	private final File sourceFile;

	private final int fileLength;

	public PKCS7AttachSourceFile(File sourceFile) throws PKIException {
		if (sourceFile == null || !sourceFile.isFile()) {
			throw new PKIException("PKCS7AttachSourceFile@sourceFile is not a file: " + sourceFile);
		}
		// The length is kept as an int, so files over Integer.MAX_VALUE bytes are refused.
		if (sourceFile.length() > Integer.MAX_VALUE) {
			throw new PKIException("PKCS7AttachSourceFile@sourceFile too large: " + sourceFile.length());
		}
		this.sourceFile = sourceFile;
		this.fileLength = (int) sourceFile.length();
	}

	@Override
	public int hashCode() {
		return sourceFile.hashCode();
	}

	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public int encodedLength() {
		// One byte for the tag, then the bytes calculateBodyLength counts for the length field,
		// then the content.
		return 1 + calculateBodyLength(fileLength) + fileLength;
	}

	@Override
	public void encode(final ASN1OutputStream out) throws IOException {
		write(out, 0x04);
		writeLength(out, fileLength);
		final OutputStream os = outputStream(out);
		final InputStream in = new FileInputStream(sourceFile);
		try {
			final byte[] buffer = new byte[65536];
			int left = fileLength;
			// Copies exactly fileLength bytes, so a file that grew since construction is cut to
			// its earlier size; one that shrank fails below.
			while (left > 0) {
				final int len = in.read(buffer, 0, Math.min(buffer.length, left));
				if (len < 0) {
					throw new IOException("PKCS7AttachSourceFile@sourceFile shrank while being written: " + sourceFile);
				}
				os.write(buffer, 0, len);
				left -= len;
			}
		} finally {
			in.close();
		}
	}

	@Override
	public boolean asn1Equals(final ASN1Primitive o) {
		throw new UnsupportedOperationException("PKCS7AttachSourceFile@asn1Equals");
	}
}
