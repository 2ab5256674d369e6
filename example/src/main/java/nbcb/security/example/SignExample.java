/*
 * Joins the command-line arguments into one text, signs and verifies it with a fresh SM2 key, and
 * prints what getRqsJrnlNo gives for a new RequestHead together with the signature and the result.
 */
package nbcb.security.example;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import com.velrator.api.RequestHead;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.util.Signature;

/**
 * Signs the text given on the command line with a fresh SM2 key in the software session and
 * verifies it: usage {@code SignExample <text>}.
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        // Several arguments are joined with single spaces, and no arguments give hello.
        String text = args.length > 0 ? String.join(" ", args) : "hello";
        RequestHead head = new RequestHead();

        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        KeyPair keyPair = session.generateKeyPair(new Mechanism("SM2"), 256);

        Signature signature = new Signature();
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The text is signed as its UTF-8 bytes, and the same bytes go to the verification.
        byte[] signed = signature.p1SignMessage("sm3WithSM2Encryption", data, keyPair.getPrivate(), session);
        boolean verified = signature.p1VerifyMessage("sm3WithSM2Encryption", data, signed, keyPair.getPublic(), session);

        System.out.println("journal number: " + head.getRqsJrnlNo());
        // The signature bytes are printed as US-ASCII text.
        System.out.println("signature (Base64): " + new String(signed, StandardCharsets.US_ASCII));
        System.out.println("verified: " + verified);
    }
}
