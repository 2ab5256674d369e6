package nbcb.cfca.sadk.org.bouncycastle.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the project's primitives that write their value straight to the output (a file's
 * content, a certificate's original bytes) instead of holding it in memory. BouncyCastle 1.60 keeps
 * the encoding hooks of ASN1Primitive, StreamUtil and the raw writes of ASN1OutputStream
 * package-private; this class, in their package, opens them to subclasses elsewhere.
 */
public abstract class ASN1StreamPrimitive extends ASN1Primitive {

	protected ASN1StreamPrimitive() {
		super();
	}

	public abstract boolean isConstructed();

	/**
	 * @return the length of the whole encoding: identifier, length octets and value
	 */
	public abstract int encodedLength() throws IOException;

	public abstract void encode(ASN1OutputStream out) throws IOException;

	public abstract boolean asn1Equals(ASN1Primitive o);

	/**
	 * @return the number of length octets for a value of this length
	 */
	protected static int calculateBodyLength(final int length) {
		// For example, 127 needs 1 octet, 128 needs 2 (0x81 0x80), and 300 needs 3 (0x82 0x01
		// 0x2C).
		return StreamUtil.calculateBodyLength(length);
	}

	protected static void write(final ASN1OutputStream out, final int b) throws IOException {
		out.write(b);
	}

	protected static void writeLength(final ASN1OutputStream out, final int length) throws IOException {
		// Writes definite-length octets, the same form that calculateBodyLength counts.
		out.writeLength(length);
	}

	/**
	 * The value octets go through this view; it writes on to out and never closes it.
	 */
	protected static OutputStream outputStream(final ASN1OutputStream out) {
		// flush and close keep OutputStream's empty defaults, so neither reaches out.
		return new OutputStream() {
			@Override
			public void write(final int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(final byte[] b, final int off, final int len) throws IOException {
				// Forwarded whole, so bulk writes are not split into single-byte calls.
				out.write(b, off, len);
			}
		};
	}
}
