/*
 * Locates and loads the card-cfca.ini properties file, then fills every final field from it, using
 * a built-in default for any absent key. The file is either the caller's path or, when none is
 * given, the first regular file found at config/card-cfca.ini or /etc/card-cfca.ini. String
 * settings are read directly. Integer settings go through integerFrom, which rejects malformed
 * text. Any missing file, read error or bad number surfaces as PKIException. getSM2CardInfo then
 * packs the SM2 and ECC-index settings into one SM2CardInfo.
 */
package nbcb.cfca.sadk.lib.crypto.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.card.c200.SM2CardInfo;
import nbcb.cfca.sadk.system.FileHelper;

/**
 * 配置文件读取
 * 
 */
final class CardConf {
    final String sm2P11LibPath;

    final String sm2P11Password;

    final int sm2CardType;

    final int sm2CardToken;

    final int sm2CardSessionNumb;

    final int sm2CardSessionTimeout;
       
    final String sm2cardImplClass;

    final String rsacardImplClass;
    
    final String ecccardImplClass;

    final String cardIniPath;

    final int minECCIndex;

    final int maxECCIndex;

    CardConf(String cardIniPath) throws PKIException {
        File path = null;

        // With no explicit path, the relative config/card-cfca.ini resolves against the working
        // directory and is tried first. /etc/card-cfca.ini is used only when that entry is absent
        // or not a regular file.
        if (cardIniPath == null) {
            // config/card-cfca.ini
            // /etc/card-cfca.ini
            File config = new File("config/card-cfca.ini");

            if (config.exists() && config.isFile()) {
              path = config;
            }
            else {
                config = new File("/etc/card-cfca.ini");

              if (config.exists() && config.isFile()) {
                    path = config;
                }
              else {
                    throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath");
                }
            }
        }
        else {
            path = new File(cardIniPath);

            // An explicit path is refused only if it is absent or a directory. Any other
            // non-regular entry passes this check and fails later when opened.
            if (!path.exists() || path.isDirectory()) {
                throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath=" + cardIniPath);
            }
        }

        FileInputStream streamIn = null;
        Properties properties = new Properties();

        try {
            streamIn = new FileInputStream(path);
            properties.load(streamIn);
        }
        catch (FileNotFoundException e) {
            throw new PKIException("CardConf<<<<<<Load failure: " + e.getMessage(), e);
        }
        catch (Exception e) {
            throw new PKIException("CardConf<<<<<<Load failure: " + e.getMessage(), e);
        }
        finally {
            // Runs in finally so the stream is released even when load fails; streamIn is still
            // null if the open itself threw.
            FileHelper.closedStream(streamIn, "CardConf properties stream close");
        }

        try {
            this.sm2P11LibPath = properties.getProperty("nbcb.cfca.sm2card.p11LibPath"
                    , "/lib64/libpkcs11_for_c200.so");
            this.sm2P11Password = properties.getProperty("nbcb.cfca.sm2card.p11Password"
                    , "abcd1234");
        }
        catch (Exception e) {
            throw new PKIException("CardConf<<<<<<Load p11LibPath/p11Password failure:  " + e.getMessage(), e);
        }

        // Each integer is decoded separately, so one malformed value aborts construction with a
        // PKIException naming that key rather than falling back to its default.
        this.sm2CardType = integerFrom(properties, "nbcb.cfca.sm2card.cardType", 0);
        this.sm2CardToken = integerFrom(properties, "nbcb.cfca.sm2card.cardToken", 1);
        this.sm2CardSessionNumb = integerFrom(properties, "nbcb.cfca.sm2card.cardSessionNumb", 60);
        this.sm2CardSessionTimeout = integerFrom(properties, "nbcb.cfca.sm2card.cardSessionTimeout", 60);
        this.sm2cardImplClass = properties.getProperty("nbcb.cfca.sm2card.ImplClass"
               ,"nbcb.cfca.sadk.lib.crypto.card.c200.C200SM2Card");
        this.rsacardImplClass = properties.getProperty("nbcb.cfca.rsacard.ImplClass"
               ,"nbcb.cfca.sadk.lib.crypto.card.dummy.DummyRSACard");
        this.ecccardImplClass = properties.getProperty("nbcb.cfca.ecccard.ImplClass", "nbcb.cfca.sadk.lib.crypto.card.c200.C200ECCCard");
        // Records the absolute path of the file actually loaded, so a defaulted or relative
        // location is kept in resolved form.
        this.cardIniPath = path.getAbsolutePath();
        this.minECCIndex = integerFrom(properties ,"nbcb.cfca.sm2card.minECCIndex" ,51);
        this.maxECCIndex = integerFrom(properties ,"nbcb.cfca.sm2card.maxECCIndex" ,100);
    }

    /**
     * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" yields 16 and
     * "010" yields 8. An absent key decodes the default's own string and returns defValue.
     */
    private int integerFrom(Properties properties, String key, int defValue) throws PKIException {
        int value = defValue;

        try {
            value = Integer.decode(properties.getProperty(key, Integer.toString(defValue)));
        }
        catch (Exception e) {
            throw new PKIException("CardConf<<<<<<Load  " + key + " failure: " + e.getMessage(), e);
        }

        return value;
    }

    /**
     * Carries the library path, password, card settings and the ECC index range. The
     * implementation class names and ini path are not part of SM2CardInfo.
     */
    SM2CardInfo getSM2CardInfo() {
        return new SM2CardInfo(sm2P11LibPath
                    , sm2P11Password
                    , sm2CardType
                    , sm2CardToken
                    , sm2CardSessionNumb
                    , sm2CardSessionTimeout
                    , minECCIndex
                    , maxECCIndex);
    }

    /**
     * Fields appear in a fixed order; cardIniPath is not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CardConf [p11LibPath=");
        builder.append(this.sm2P11LibPath);
        builder.append(", p11Password=");
        builder.append(this.sm2P11Password);
        builder.append(", cardType=");
        builder.append(this.sm2CardType);
        builder.append(", cardToken=");
        builder.append(this.sm2CardToken);
        builder.append(", cardSessionNumb=");
        builder.append(this.sm2CardSessionNumb);
        builder.append(", sm2CardSessionTimeout=");
        builder.append(this.sm2CardSessionTimeout);
        builder.append(", minECCIndex=");
        builder.append(this.minECCIndex);
        builder.append(", maxECCIndex=");
        builder.append(this.maxECCIndex);
        builder.append(", sm2cardImplClass=");
        builder.append(this.sm2cardImplClass);
        builder.append(", rsacardImplClass=");
        builder.append(this.rsacardImplClass);
        builder.append(", ecccardImplClass=");
        builder.append(this.ecccardImplClass);
        builder.append("]");
        
        return builder.toString();
    }

}
