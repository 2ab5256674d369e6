package nbcb.cfca.sadk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import org.junit.Test;

public class MechanismsTest {

    @Test
    public void classifiesKeyTypesAndSignatureAlgorithms() {
        Mechanism sm2Sign = new Mechanism("sm3WithSM2Encryption");
        assertTrue(Mechanisms.isSM2Type(new Mechanism("SM2")));
        assertTrue(Mechanisms.isSM2Type(sm2Sign));
        assertTrue(Mechanisms.isSM2WithSM3(sm2Sign));
        assertTrue(Mechanisms.isValid(sm2Sign));

        Mechanism rsaSign = new Mechanism("SHA256withRSA");
        assertTrue(Mechanisms.isRSAType(new Mechanism("RSA")));
        assertTrue(Mechanisms.isRSAType(rsaSign));
        assertTrue(Mechanisms.isValid(rsaSign));
        assertFalse(Mechanisms.isSM2WithSM3(rsaSign));
        assertEquals("sha256WithRSAEncryption", Mechanisms.signMechanismFrom("SHA256withRSA").getMechanismType());

        assertTrue(Mechanisms.isECDSA(new Mechanism("ECC")));
        assertTrue(Mechanisms.isECDSA(new Mechanism("sha384WithECDSAEncryption")));
        assertTrue(Mechanisms.isECDSA("EC"));
        assertFalse(Mechanisms.isECDSA(rsaSign));

        // a key type is no signature algorithm, and an unknown name is nothing
        assertFalse(Mechanisms.isValid(new Mechanism("SM2")));
        Mechanism unknown = new Mechanism("sha3WithFoo");
        assertFalse(Mechanisms.isValid(unknown));
        assertFalse(Mechanism.isValid(null));
        assertNull(Mechanisms.getKeyType(unknown));
        assertNull(Mechanisms.signMechanismFrom("sha3WithFoo"));
        assertNull(Mechanisms.getDigest(unknown));
        assertEquals(0, Mechanisms.getHashID(unknown));
    }

    @Test
    public void looksUpDigestsAndOids() {
        ASN1ObjectIdentifier sha256 = NISTObjectIdentifiers.id_sha256;
        assertEquals("SHA256", Mechanisms.getDigestAlgorithmName(sha256));
        assertEquals("sha256WithRSAEncryption", Mechanisms.signMechanismRSAFrom(sha256).getMechanismType());
        assertNull(Mechanisms.signMechanismRSAFrom(new ASN1ObjectIdentifier("1.2.156.10197.1.401")));

        assertEquals(sha256, Mechanisms.getDigestAlgIdentifier(new Mechanism("sha256WithECDSAEncryption")).getAlgorithm());
        assertEquals(sha256, Mechanisms.getDigestAlgIdentifier(new Mechanism("SHA-256")).getAlgorithm());
        assertEquals(922, Mechanisms.getHashID(Mechanisms.M_SM3_SM2));
        assertEquals(20, Mechanisms.getDigest(Mechanisms.M_SHA1_RSA).getDigestSize());

        assertEquals("1.2.156.10197.1.501", Mechanism.getObjectIdentifier("SM3WithSM2").getId());
        assertEquals("1.2.840.10045.4.3.2", Mechanism.getObjectIdentifier("sha256WithECDSAEncryption").getId());
        assertEquals("sm3WithSM2Encryption",
                Mechanism.getSignatureAlgName(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.197.1.501"))));
        assertNull(Mechanism.getSignatureAlgName(new AlgorithmIdentifier(sha256)));
    }
}
