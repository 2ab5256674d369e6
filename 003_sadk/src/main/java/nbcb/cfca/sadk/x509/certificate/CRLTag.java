/*
 * Describes one located ASN.1 element by its start, size and end, and either checks those against
 * a file or array length or copies the element's bytes out. CRLStructure creates tags for the
 * top-level CRL parts and for the revokedCertificates block.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.RandomAccessFile;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * Covers the half-open range from begin to end, where end is begin plus length.
 */
final class CRLTag {
	final int begin;
	final int end;
	final int length;
	final String name;

	CRLTag(int begin, int length, String name) {
		this.begin = begin;
		this.length = length;
		this.end = begin + length;
		this.name = name;
	}

	/**
	 * Each of begin, length and end must not exceed the bound. For example, begin 100 with length
	 * 50 passes the first two checks against a bound of 120 but fails on end 150.
	 */
	void checkLengths(long fileLength) throws PKIException {
		if (this.begin > fileLength)
			throw new PKIException("checkLengths failure when invalid "
					+ this.name + "Begin --> " + this.begin);
		if (this.length > fileLength)
			throw new PKIException("checkLengths failure when invalid "
					+ this.name + "Length --> " + this.length);
		if (this.end > fileLength)
			throw new PKIException("checkLengths failure when invalid "
					+ this.name + "End --> " + this.end);
	}

	@Override
	public String toString() {
		StringBuffer builder = new StringBuffer();
		builder.append("[begin=");
		builder.append(this.begin);

		builder.append(", end=");
		builder.append(this.end);

		builder.append(", length=");
		builder.append(this.length);
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Rejects a length above maxLength before allocating the buffer, then tries to read exactly
	 * length bytes from position.
	 */
	byte[] valueFrom(RandomAccessFile file, int position, int maxLength)
			throws PKIException {
		try {
			file.seek(position);

			if (this.length > maxLength)
				throw new PKIException("checkLengths failure when invalid "
						+ this.name + "Length[m]--> " + this.length);

			byte[] value = new byte[this.length];

			int remain = value.length;
			int length = 0;
			while ((length = file.read(value, 0, remain)) > 0) {
				remain -= length;
				if (remain > 0)
					continue;
				break;
			}

			if (length != value.length)
				throw new PKIException("checkLengths failure when invalid "
						+ this.name + "Length[r]--> " + length);

			return value;
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("checkLengths failure when reading"
					+ this.name + "Lengths", e);
		}
	}

	/**
	 * Copies the element from an in-memory encoding, starting at begin.
	 */
	byte[] valueFrom(byte[] encoding) {
		byte[] value = new byte[this.length];
		System.arraycopy(encoding, this.begin, value, 0, value.length);

		return value;
	}
}
