/*
 * Gives the ECC card interface an implementation that performs no cryptography. Library setup and
 * teardown do nothing, and every key generation, signing, verification, encryption and decryption
 * method throws the unchecked UnsupportedOperationException. Login always returns 0 and the idle
 * test always reports true. Callers that only initialise, log in or probe the card succeed, while
 * any ECC operation fails at once.
 */
package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.IECCCard;

public class DummyECCCard implements IECCCard {

    @Override
    public void initLib(Object param) throws CardException {
    }

    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage)
            throws CardException {
        // The exception is unchecked, so it escapes callers that catch only CardException; the
        // three methods below behave the same way.
        throw new UnsupportedOperationException("DummyECCCard@generateKeyPair");
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CardException {
        throw new UnsupportedOperationException("DummyECCCard@signByHash");
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signedData)
            throws CardException {
        throw new UnsupportedOperationException("DummyECCCard@verifyByHash");
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        throw new UnsupportedOperationException("DummyECCCard@encrypt");
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData)
            throws CardException {
        throw new UnsupportedOperationException("DummyECCCard@decrypt");
    }

    @Override
    public void unInitLib(Object param) {
    }

    @Override
    public long loginSM2Card(String password) throws CardException {
        // Login accepts any password, including null, and always returns 0.
        return 0;
    }

    @Override
    public boolean checkIdleTest() throws CardException {
        return true;
    }

}
