/*
 * Represents the ASN.1 SafeContents structure, a SEQUENCE OF SafeBag, as an array of SafeBag. It
 * can be built from an array or from a parsed ASN1Sequence, and it encodes back as a BER sequence
 * in the same element order.
 */
package nbcb.cfca.sadk.signature.rsa;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SafeBag;

/**
 * <pre>
 * The SafeContents type is defined as follow:
 *
 *     SafeContents ::= SEQUENCE OF SafeBag
 * </pre>
 */
public class SafeContents implements ASN1Encodable {
    /**
     * Holds the array reference as given; no copy is made on input or on output.
     */
    private SafeBag[] safeBag;

    /**
     * A null input returns null, an existing instance is returned as is, and a sequence is parsed.
     * Any other type throws IllegalArgumentException.
     */
    public static SafeContents getInstance(Object o) {
        SafeContents output = null;

        if (o == null) {
            output = null;
        } else if (o instanceof SafeContents) {
            output = (SafeContents) o;
        } else if (o instanceof ASN1Sequence) {
            output = new SafeContents((ASN1Sequence) o);
        } else {
            // The message names the rejected class to help find the caller's input type.
            throw new IllegalArgumentException("unknown object in factory " + o.getClass().getName());
        }

        return output;
    }

    public SafeContents(SafeBag[] _safeBag) {
        safeBag = _safeBag;
    }

    /**
     * Each element is converted with SafeBag.getInstance in order; an empty sequence yields an
     * empty array.
     */
    public SafeContents(ASN1Sequence seq) {
        safeBag = new SafeBag[seq.size()];
        for (int i = 0; i < safeBag.length; i++) {
            safeBag[i] = SafeBag.getInstance(seq.getObjectAt(i));
        }
    }

    public SafeBag[] getSafeBag() {
        return this.safeBag;
    }


    /**
     * Rebuilds the sequence from the array in its stored order.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < safeBag.length; i++) {
            v.add(safeBag[i]);
        }
        // Always encodes as a BER sequence rather than a DER one.
        return new BERSequence(v);
    }
}
