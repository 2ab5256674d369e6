/*
 * Static helpers that prepare hashes for card signing. SM3 hashing of a byte array or stream
 * optionally starts with the key's 32-byte Z value. RSA-style hashing of bytes or a stream is
 * handed to HashUtil's JNI routines. buildDigestInfo wraps a finished hash in a DER-encoded
 * DigestInfo, taking the algorithm identifier from Mechanisms or, failing that, from the RIPEMD
 * table. Every failure reaches the caller as a CardException.
 */
package nbcb.cfca.sadk.lib.crypto.card;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DigestInfo;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.util.HashUtil;

final class DigestInfoHelper {

    private DigestInfoHelper() {
    }

    /**
     * Read buffer of 16 KiB used when hashing a stream.
     */
    static final int BUFFSIZE = 16 * 1024;

    // 对InputStream作SM3杂凑计算
    static byte[] hashSM3Digest(SM2Key cardKey, InputStream stream) throws CardException {
        if (stream == null)
            throw new CardException("hashSM3Digest missing stream");

        // Replaced inside the try by an array sized from the digest; SM3 gives 32 bytes either
        // way.
        byte[] hashValue = new byte[32];
        InputStream sourceData = null;

        try {
            SM3Digest digest = new SM3Digest();

            // With a key, its Z value is fed first so the result is SM3(Z || data). A null key
            // gives plain SM3 of the data.
            if (cardKey != null) {
                byte[] zvalue = cardKey.getDefaultZ();
                if (zvalue == null)
                    throw new CardException("hashSM3Digest cardKey without tDefaultZ");
                if (zvalue.length != 32)
                    throw new CardException("hashSM3Digest cardKey with invalid DefaultZ");

                digest.update(zvalue, 0, 32);
            }

            hashValue = new byte[digest.getDigestSize()];
            byte[] buffer = new byte[BUFFSIZE];
            // The stream is read to its end but not closed here.
            sourceData = new BufferedInputStream(stream);

            int rLength = 0;

            while ((rLength = sourceData.read(buffer)) > 0) {
                digest.update(buffer, 0, rLength);
            }

            digest.doFinal(hashValue, 0);
        }
        catch (Exception e) {
            throw new CardException("hashSM3Digest Failure", e);
        }
        catch (Throwable e) {
            // Catching Throwable as well turns errors such as OutOfMemoryError into CardException
            // too.
            throw new CardException("hashSM3Digest Failure", e);
        }

        return hashValue;
    }

    // 对byte[]作SM3杂凑计算
    static byte[] hashSM3Digest(SM2Key cardKey, byte[] sourceData) throws CardException {
        if (sourceData == null)
            throw new CardException("hashSM3Digest missing sourceData");

        byte[] hashValue = new byte[32];

        try {
            SM3Digest digest = new SM3Digest();

            if (cardKey != null) {
                byte[] zvalue = cardKey.getDefaultZ();
                if (zvalue == null)
                    throw new CardException("hashSM3Digest cardKey without tDefaultZ");
                if (zvalue.length != 32)
                    throw new CardException("hashSM3Digest cardKey with invalid DefaultZ");

                digest.update(zvalue, 0, 32);
            }

            // An empty array is accepted and yields the hash of Z alone, or of empty input when no
            // key is given.
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);
        }
        catch (Exception e) {
            throw new CardException("hashSM3Digest Failure", e);
        }
        catch (Throwable e) {
            throw new CardException("hashSM3Digest Failure", e);
        }

        return hashValue;
    }

    // 对byte[]作RSA杂凑计算
    static byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CardException {
        if (sourceData == null)
            throw new CardException("hashDigestInfo missing sourceData");

        try {
            // mechanism is not checked here; a null or unsupported one fails inside HashUtil and
            // is wrapped as CardException.
            return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, true);
        }
        catch (Exception e) {
            throw new CardException("hashDigestInfo failure", e);
        }
        catch (Throwable e) {
            throw new CardException("hashDigestInfo failure", e);
        }
    }

    // 对InputStream作RSA杂凑计算
    static byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream)
            throws CardException {
        if (sourceStream == null)
            throw new CardException("hashDigestInfo missing sourceStream");

        try {
            return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, true);
        }
        catch (Exception e) {
            throw new CardException("hashDigestInfo failure", e);
        }
        catch (Throwable e) {
            throw new CardException("hashDigestInfo failure", e);
        }
    }

    // 编码成DigestInfo消息摘要
    static byte[] buildDigestInfo(Mechanism mechanism, byte[] hash) throws CardException {
        if (mechanism == null)
            throw new CardException("buildDigestInfo missing mechanism");

        if (hash == null)
            throw new CardException("buildDigestInfo missing hash");

        try {
            // The general Mechanisms table is tried first; the RIPEMD lookup is used only when it
            // returns null.
            AlgorithmIdentifier algId = Mechanisms.getDigestAlgIdentifier(mechanism);

            if (algId == null)
                algId = DigestInfoHelper.getRIPEMDIdentifier(mechanism);

            if (algId == null)
                throw new CardException("buildDigestInfo with invalid digest mechanism: "
                        + mechanism);

            DigestInfo dInfo = new DigestInfo(algId, hash);
            
            return dInfo.getEncoded("DER");
        }
        catch (CardException e) {
            throw e;
        }
        catch (IOException e) {
            throw new CardException("buildDigestInfo Failure", e);
        }
    }

    private static AlgorithmIdentifier getRIPEMDIdentifier(Mechanism mechanism) {
        ASN1ObjectIdentifier oid = null;
        if (mechanism == null || mechanism.getMechanismType() == null) {
            oid = null;
        }
        else {
            // Matching ignores case, so "ripemd160" maps to the RIPEMD160 identifier; any other
            // type leaves oid null and the method returns null.
            String type = mechanism.getMechanismType().toUpperCase();

            if (type.equals("RIPEMD128")) {
                oid = TeleTrusTObjectIdentifiers.ripemd128;
            }
            else if (type.equals("RIPEMD160")) {
                oid = TeleTrusTObjectIdentifiers.ripemd160;
            }
            else if (type.equals("RIPEMD256")) {
                oid = TeleTrusTObjectIdentifiers.ripemd256;
            }
        }

        AlgorithmIdentifier digestAlgIdentifier = null;

        if (oid != null) {
            // Parameters are encoded as an explicit DER NULL.
            digestAlgIdentifier = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        }
        return digestAlgIdentifier;
    }
}
