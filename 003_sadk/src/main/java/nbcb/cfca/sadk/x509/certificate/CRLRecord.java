package nbcb.cfca.sadk.x509.certificate;

import java.util.Arrays;

/**
 * A revoked serial number as held in a CRL cache: the content bytes of its DER INTEGER, which are
 * the same bytes BigInteger.toByteArray() gives. Two records are equal when their bytes are.
 */
final class CRLRecord {
	/**
	 * The array is stored without a copy. Changing it after the record sits in a hash set changes
	 * hashCode and the record can no longer be found.
	 */
	final byte[] serialNumber;

	/**
	 * 
	 * @param serialNumber byte[]
	 */
	CRLRecord(byte[] serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public int hashCode() {
		// Content-based, to agree with equals.
		return Arrays.hashCode(this.serialNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CRLRecord)) {
			return false;
		}
		return Arrays.equals(this.serialNumber, ((CRLRecord) obj).serialNumber);
	}
}
