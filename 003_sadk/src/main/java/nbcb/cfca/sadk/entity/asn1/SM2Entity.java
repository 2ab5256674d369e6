package nbcb.cfca.sadk.entity.asn1;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12_SM2;
import nbcb.cfca.sadk.org.bouncycastle.crypto.DataLengthException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * Sm2Pfx
 */
public class SM2Entity extends PKCS12_SM2 {

    public SM2Entity() {
    }

    /**
     * 
     * @param pfxFilePath
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public SM2Entity(String pfxFilePath, String pfxFilePassword)
            throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        this.load(pfxFilePath, pfxFilePassword);
    }

    /**
     * 
     * @param pfxInputStream
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public SM2Entity(InputStream pfxInputStream, String pfxFilePassword) 
    		throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        this.load(pfxInputStream, pfxFilePassword);
    }

    /**
     * 
     * @param pfxByteData
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public SM2Entity(byte[] pfxByteData, String pfxFilePassword) 
    		throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        this.load(pfxByteData, pfxFilePassword);
    }

    /**
     * 
     * @param pfxFilePath
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public void load(String pfxFilePath, String pfxFilePassword) 
    		throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        // The stream is closed by load(InputStream, ...), but not if read() throws
        // first.
        InputStream is = new FileInputStream(pfxFilePath);
        this.load(is, pfxFilePassword);
    }

    /**
     * 
     * @param pfxInputStream
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public void load(InputStream pfxInputStream, String pfxFilePassword)
            throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        // The stream is read until its end, so the whole container is loaded whatever
        // available() reports.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = pfxInputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        byte[] pfxByteData = bos.toByteArray();
        // The stream is closed even though the caller owns it, and it is left open if read()
        // throws.
        pfxInputStream.close();
        this.load(pfxByteData, pfxFilePassword);
    }

    /**
     * 
     * @param pfxByteData
     * @param pfxFilePassword
     * @throws DataLengthException DataLengthException
     * @throws IllegalStateException IllegalStateException
     * @throws InvalidCipherTextException InvalidCipherTextException
     * @throws PKIException PKIException
     * @throws IOException IOException
     */
    public void load(byte[] pfxByteData, String pfxFilePassword)
            throws DataLengthException, IllegalStateException, InvalidCipherTextException, PKIException, IOException {
        // The data has to be loaded before it is decrypted. Unlike PFXEntity, the password is
        // passed as a String, so a null value reaches the superclass unchanged.
        super.load(pfxByteData);
        super.decrypt(pfxFilePassword);
    }
    
    /**
     * 
     * @throws PKIException PKIException
     */
    public X509Cert[] getCerts() throws PKIException
    {
        // Returns whatever the superclass holds as public certificates after load; the array is
        // not copied here.
        return super.getPublicCert();
    }
    
}
