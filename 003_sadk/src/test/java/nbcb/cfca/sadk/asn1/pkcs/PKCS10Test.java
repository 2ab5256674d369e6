/*
 * Builds PKCS#10 requests that carry a second, temporary public key, for SM2 and for RSA, all
 * through one software session opened once for the class. Each request is parsed back with
 * verification on, and every field is checked against what the generator holds. The static PKCS10
 * helpers are then run on the same Base64 request, and the signature they return is found again as
 * the tail of the decoded DER. Flipping one bit of that tail must make the static verify return
 * false.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PKCS#10 requests with a temporary public key, SM2 and RSA: generated, parsed back, signature
 * checked with the request's own key, and a changed signature refused.
 */
public class PKCS10Test {

    /**
     * Opened once in openSession and shared by the generator, the parser and both tests; JCrypto
     * must be initialized for the library name before openSession is called.
     */
    private static Session session;

    @BeforeClass
    public static void openSession() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    /**
     * keyLength is passed to generation and also checked against getKeySize after parsing: 256 for
     * SM2 and 1024 for RSA.
     */
    private static void generateAndParse(String signAlg, int keyLength) throws Exception {
        String dn = "CN=P10 " + signAlg + ",O=CFCA TEST,C=CN";
        PKCS10 generator = new PKCS10(session);
        byte[] base64P10 = generator.generateDoublePKCS10Request(new Mechanism(signAlg), keyLength,
                new X500Name(dn), "111111", session);

        PKCS10 parsed = new PKCS10(session);
        // Set before load so that loading checks the signature; getP10RequestVerifyState is read
        // only after load.
        parsed.setNeedVerify(true);
        parsed.load(base64P10);
        assertTrue(parsed.getP10RequestVerifyState());
        // Subjects are compared as X500Name values, so two spellings of the same DN still match.
        assertEquals(new X500Name(dn), new X500Name(parsed.getSubject()));
        assertEquals(signAlg, parsed.getSignatureAlgorithm());
        // The expected type for a request built by generateDoublePKCS10Request.
        assertEquals(1, parsed.getCertReqType());
        assertArrayEquals(generator.getKeyPair().getPublic().getEncoded(), parsed.getPublicKey().getEncoded());
        assertArrayEquals(generator.getTemporaryKeyPair().getPublic().getEncoded(),
                parsed.getTemporaryPublicKey().getEncoded());
        assertEquals(keyLength, parsed.getKeySize());

        assertEquals(new X500Name(dn), new X500Name(PKCS10.getSubjectFromP10Request(base64P10)));
        assertEquals(signAlg, PKCS10.getSignatureAlgorithmFromP10Request(base64P10));
        assertTrue(PKCS10.isP10RequestSignatureValid(base64P10));

        byte[] der = Base64.decode(base64P10);
        byte[] signature = PKCS10.getSignatureFromP10Request(base64P10);
        // The signature BIT STRING is the last field of the request, so the signature bytes end
        // the DER; copyOfRange from der.length - signature.length to der.length picks out exactly
        // that tail.
        assertArrayEquals(signature, Arrays.copyOfRange(der, der.length - signature.length, der.length));
        // The last byte is inside the value of s (SM2) or of the RSA signature: the signature stays
        // well-formed, while a changed tag or length is refused with PKIException, not false.
        der[der.length - 1] ^= 1;
        // Confirms the flipped bit left the outer structure valid DER, so the false below comes
        // from the signature check.
        assertTrue(ASN1Parser.isDERSequence(der));
        assertFalse(PKCS10.isP10RequestSignatureValid(der));
    }

    @Test
    public void sm2RequestWithTemporaryKey() throws Exception {
        generateAndParse("sm3WithSM2Encryption", 256);
    }

    @Test
    public void rsaRequestWithTemporaryKey() throws Exception {
        generateAndParse("sha256WithRSAEncryption", 1024);
    }
}
