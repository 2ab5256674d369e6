package nbcb.cfca.sadk.entity.asn1;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12;

/**
 * PFXEntity
 */
public class PFXEntity extends PKCS12 {

    public PFXEntity() {

    }

    /**
     * 
     * @param pfxFilePath
     * @param pfxFilePassword
     * @throws IOException IOException
     * @throws PKIException PKIException
     */
    public PFXEntity(String pfxFilePath, String pfxFilePassword) throws IOException, PKIException {
        this.load(pfxFilePath, pfxFilePassword);
    }

    /**
     * 
     * @param pfxInputStream
     * @param pfxFilePassword
     * @throws IOException IOException
     * @throws PKIException PKIException
     */
    public PFXEntity(InputStream pfxInputStream, String pfxFilePassword) throws IOException, PKIException {
        this.load(pfxInputStream, pfxFilePassword) ;
    }

    /**
     * 
     * @param pfxByteData
     * @param pfxFilePassword
     * @throws PKIException PKIException
     */
    public PFXEntity(byte[] pfxByteData, String pfxFilePassword) throws PKIException {
        this.load(pfxByteData, pfxFilePassword) ;
    }

    /**
     * 
     * @param pfxFilePath
     * @param pfxFilePassword
     * @throws IOException IOException
     * @throws PKIException PKIException
     */
    public void load(String pfxFilePath, String pfxFilePassword) throws IOException, PKIException {
        // load(InputStream, ...) closes this stream once it has read it.
        InputStream is = new FileInputStream(pfxFilePath);
        this.load(is, pfxFilePassword);
    }

    /**
     * 
     * @param pfxInputStream
     * @param pfxFilePassword
     * @throws IOException IOException
     * @throws PKIException PKIException
     */
    public void load(InputStream pfxInputStream, String pfxFilePassword) throws IOException, PKIException {
        // The stream is read until its end, whatever available() reports.
        ByteArrayOutputStream pfxBuffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = pfxInputStream.read(chunk)) != -1) {
            pfxBuffer.write(chunk, 0, count);
        }
        byte[] pfxByteData = pfxBuffer.toByteArray();
        // The stream is closed here even though the caller passed it in, and it stays open if the
        // read throws.
        pfxInputStream.close();
        this.load(pfxByteData, pfxFilePassword);
    }

    /**
     * 
     * @param pfxByteData
     * @param pfxFilePassword
     * @throws PKIException PKIException
     */
    public void load(byte[] pfxByteData, String pfxFilePassword) throws PKIException {
        super.load(pfxByteData);
        // The data has to be loaded before it is decrypted. A null password throws
        // NullPointerException.
        super.decrypt(pfxFilePassword.toCharArray());
    }

}
