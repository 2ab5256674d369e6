package nbcb.cfca.sadk.asn1;

import java.io.IOException;
import java.util.Arrays;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1StreamPrimitive;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * A certificate placed in an ASN.1 structure as the bytes it was issued with: they are written
 * out as they are, neither parsed nor re-encoded, so the issuer's signature over them still holds.
 */
public final class FastEncoding extends ASN1StreamPrimitive {

	private final byte[] encoding;

	public FastEncoding(X509Cert cert) {
		// Only these bytes are written; the certificate is not re-encoded.
		this.encoding = cert.getEncoding();
	}

	@Override
	public int hashCode() {
		// The hash is taken over the same bytes asn1Equals compares, so equal objects hash alike.
		return Arrays.hashCode(encoding);
	}

	@Override
	public boolean isConstructed() {
		// A certificate is a SEQUENCE, so the encoding is always constructed.
		return true;
	}

	@Override
	public int encodedLength() {
		// This is the whole TLV, identifier octet included, because encode writes every byte.
		return encoding.length;
	}

	@Override
	public void encode(final ASN1OutputStream out) throws IOException {
		// The identifier octet goes alone, so an implicit tag can stand in for it.
		write(out, encoding[0]);
		// The length and value octets follow exactly as issued.
		outputStream(out).write(encoding, 1, encoding.length - 1);
	}

	@Override
	public boolean asn1Equals(final ASN1Primitive o) {
		try {
			// The other object is equal only when its encoding matches byte for byte. An
			// IOException while encoding it counts as unequal.
			return Arrays.equals(encoding, o.getEncoded());
		} catch (IOException e) {
			return false;
		}
	}
}
