package nbcb.cfca.sadk.asn1.parser;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * One TLV of a DER or BER encoding that stays in its file. The node only records where its value
 * lies, so a large value (a signed or enveloped file's content) is hashed, copied or decrypted
 * straight from the file. A constructed node holds its parsed children; a primitive node has none.
 */
public final class ASN1Node {

	/** The file holding the encoding. */
	public final File f;

	/** Position of the first value octet in the file. */
	public final long valueStartPos;

	/** Number of value octets; for an indefinite length, up to the end-of-contents octets. */
	public final long valueLength;

	/** Children of a constructed node, in encoding order. */
	public final ArrayList<ASN1Node> childNodes;

	/** First identifier octet (0x30 SEQUENCE, 0x31 SET, 0xA0 [0] ...). */
	final int tag;

	/** Position of the identifier octet. */
	final long startPos;

	/** Position just past the node, end-of-contents octets included. */
	final long endPos;

	private ASN1Node(File f, int tag, long startPos, long valueStartPos, long valueLength,
			long endPos, ArrayList<ASN1Node> childNodes) {
		this.f = f;
		this.tag = tag;
		this.startPos = startPos;
		this.valueStartPos = valueStartPos;
		this.valueLength = valueLength;
		this.endPos = endPos;
		this.childNodes = childNodes;
	}

	/**
	 * @return the node's whole encoding (identifier, length and value octets), read from the file
	 */
	public byte[] getData() throws IOException {
		final long length = endPos - startPos;
		// The encoding is read into one byte array, so its size is capped at Integer.MAX_VALUE.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("ASN1Node too large to load: " + length);
		}
		final byte[] data = new byte[(int) length];
		final RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			raf.seek(startPos);
			raf.readFully(data);
		} finally {
			raf.close();
		}
		return data;
	}

	/**
	 * Parses the PKCS#7 ContentInfo that fills the file and returns the SEQUENCE it carries in its
	 * [0] EXPLICIT content (SignedData, EnvelopedData).
	 */
	static ASN1Node parseContentInfo(final File file) throws IOException {
		final RandomAccessFile raf = new RandomAccessFile(file, "r");
		final ASN1Node contentInfo;
		try {
			// The whole file is the limit, so the top node may not claim more bytes than the file
			// holds.
			contentInfo = parse(file, raf, 0, raf.length());
		} finally {
			raf.close();
		}
		// A ContentInfo needs at least contentType and the [0] content.
		if (contentInfo.tag != 0x30 || contentInfo.childNodes.size() < 2) {
			throw new IOException("not a ContentInfo: " + file);
		}
		final ASN1Node explicit = contentInfo.childNodes.get(1);
		// The [0] EXPLICIT wrapper must hold exactly one SEQUENCE; anything else is rejected.
		if (explicit.tag != 0xA0 || explicit.childNodes.size() != 1
				|| explicit.childNodes.get(0).tag != 0x30) {
			throw new IOException("ContentInfo without [0] SEQUENCE content: " + file);
		}
		return explicit.childNodes.get(0);
	}

	private static ASN1Node parse(final File file, final RandomAccessFile raf, final long pos,
			final long limit) throws IOException {
		raf.seek(pos);
		final int tag = read(raf);
		// Only the first identifier octet is kept as tag. High-number tags therefore all share the
		// value 0x1f in their low bits.
		if ((tag & 0x1f) == 0x1f) { // high tag number: base-128 octets follow
			while ((read(raf) & 0x80) != 0) {
			}
		}
		final int first = read(raf);
		long length = -1;
		// 0x80 leaves length at -1, which marks an indefinite length below.
		if (first < 0x80) {
			length = first;
		} else if (first > 0x80) {
			final int count = first & 0x7f;
			// More than 8 length octets cannot fit in a long. Eight octets with the top bit set go
			// negative and are rejected below. Example: 82 01 00 gives 256.
			if (count > 8) {
				throw new IOException("ASN1Node length octets too many: " + count);
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | read(raf);
			}
			if (length < 0) {
				throw new IOException("ASN1Node invalid length");
			}
		}
		final long valueStart = raf.getFilePointer();
		final boolean constructed = (tag & 0x20) != 0;
		final ArrayList<ASN1Node> children = new ArrayList<ASN1Node>();

		// A child starting with 00 00 ends the list. The limit is handed down unchanged, because
		// no length bounds these children.
		if (length < 0) { // indefinite length: children up to the end-of-contents octets
			if (!constructed) {
				throw new IOException("ASN1Node indefinite length on primitive at " + pos);
			}
			long p = valueStart;
			while (true) {
				raf.seek(p);
				if (read(raf) == 0 && read(raf) == 0) {
					break;
				}
				final ASN1Node child = parse(file, raf, p, limit);
				children.add(child);
				p = child.endPos;
			}
			// valueLength leaves out the two end-of-contents octets; endPos includes them.
			return new ASN1Node(file, tag, pos, valueStart, p - valueStart, p + 2, children);
		}

		final long end = valueStart + length;
		// A definite length must stay inside its container. Children are parsed with end as their
		// limit, so none can run past its parent.
		if (end > limit) {
			throw new IOException("ASN1Node length beyond its container at " + pos);
		}
		if (constructed) {
			long p = valueStart;
			while (p < end) {
				final ASN1Node child = parse(file, raf, p, end);
				children.add(child);
				p = child.endPos;
			}
		}
		return new ASN1Node(file, tag, pos, valueStart, length, end, children);
	}

	private static int read(final RandomAccessFile raf) throws IOException {
		final int b = raf.read();
		if (b < 0) {
			// End of file becomes an exception, so -1 is never taken as a tag or length octet.
			throw new EOFException("ASN1Node unexpected end of file");
		}
		return b;
	}
}
