/*
 * Detects how a JCA provider lays out SM2 signatures and ciphertexts, and converts data between
 * that layout and the layout callers use. signingFormat and encryptFormat probe the provider with
 * a key pair. Their results are meant to be passed on as asn1Format and as the format numbers to
 * signedInFormat, sm2EncryptOutFormat and sm2DecryptInFormat. Signatures move between 64-byte raw
 * r||s and ASN.1 through ASN1SM2Signature; ciphertexts move between the numbered formats 1, 4 and
 * 16 through ASN1SM2Cipher. Most conversions log and return the input unchanged when parsing
 * fails.
 */
package nbcb.cfca.sadk.lib.crypto.hard.format;

import java.security.KeyPair;
import java.security.Provider;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class SM2Format {

    private SM2Format() {
        // nop
    }

    /**
     * @return true为ASN
     */
    public static boolean signingFormat(Provider provider, KeyPair keypair) {
        // The key pair dump is only built when debug logging is on.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("signingFormat::>>>>>>running");
            buffer.append("\n keypair: ");
            buffer.append(SADKDebugger.dump(keypair));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // Stays false for a null key pair or any failure, so callers then treat the provider as
        // producing raw signatures.
        boolean asnFormat = false;
        if (keypair != null) {
            try {
                Signature signature = Signature.getInstance("SM2", provider);
                signature.initSign(keypair.getPrivate());
                // Signs 32 zero bytes only to look at the shape of the output; the signature value
                // itself is discarded.
                signature.update(new byte[32]);
                byte[] signData = signature.sign();
                // A raw r||s signature is exactly 64 bytes, so a longer result is taken as ASN.1.
                // A null or 64-byte result means raw.
                asnFormat = (signData != null) && (signData.length > 64);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("signingFormat::::::::Finished: asnFormat=" + asnFormat + ",signData=" + SADKDebugger.dump(signData));
                }
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("signingFormat::<<<<<<Failure: asnFormat limited for False", e);
                asnFormat = false;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("signingFormat::<<<<<<Failure: asnFormat limited for False", e);
                asnFormat = false;
            }
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("signingFormat::<<<<<<Finished: asnFormat=" + asnFormat);
        }

        return asnFormat;
    }

    /**
     * SM2HardLib原始输出密文格式
     * 格式值：1 = C1_C3_C2_WITH_ASN1，4 = C1_C3_C2_WITHOUT_0x04，16 = C1_C2_C3_WITHOUT_0x04
     *
     * @see CompatibleConfig#SM2HardLibOriginEncryptOutFormat
     */
    public static int encryptFormat(Provider provider, KeyPair keypair) {
        // Format 1, ASN.1, is the fallback for every failed or unrecognised probe.
        int sm2FormatType = 1;
        // With probing turned off, the configured value is returned without touching the provider.
        if (CompatibleConfig.SM2CheckHardLibOriginEncryptOutFormat) {
            if (keypair != null) {
                // Uses 32 bytes of 0x08 as a known plaintext, so each trial decryption can be
                // compared byte for byte.
                byte[] sourceData = new byte[32];
                for (int i = 0; i < sourceData.length; i++) {
                    sourceData[i] = (byte) 0x08;
                }

                try {
                    Cipher cipher = Cipher.getInstance("SM2", provider);
                    cipher.init(Cipher.ENCRYPT_MODE, keypair.getPublic());
                    byte[] encryptData = cipher.doFinal(sourceData);

                    // ASN.1 structure alone is not enough: the ciphertext must also decrypt back
                    // to the plaintext when read as format 1.
                    if (ASN1SM2Cipher.isASN1EncryptType(encryptData) && trySM2Decrypt(cipher, encryptData, sourceData, keypair, 1)) {

                        sm2FormatType = 1;
                        LoggerManager.systemLogger.info("encryptFormat::::::::Tried Finished: C1_C3_C2_WITH_ASN1");
                    } else if (encryptData.length - sourceData.length == 96) {

                        // An overhead of exactly 96 bytes fits a 64-byte C1 point without its 0x04
                        // prefix plus a 32-byte C3 hash, for example 128 bytes out for 32 in. Both
                        // component orders have that size, so trial decryption tells them apart,
                        // with 16 tried before 4.
                        if (trySM2Decrypt(cipher, encryptData, sourceData, keypair, 16)) {
                            sm2FormatType = 16;
                            LoggerManager.systemLogger.info("encryptFormat::::::::Tried Finished: C1_C2_C3_WITHOUT_0x04");
                        } else if (trySM2Decrypt(cipher, encryptData, sourceData, keypair, 4)) {
                            sm2FormatType = 4;
                            LoggerManager.systemLogger.info("encryptFormat::::::::Tried Finished: C1_C3_C2_WITHOUT_0x04");
                        } else {
                            // If neither order decrypts, 16 is assumed and the ciphertext is
                            // logged.
                            sm2FormatType = 16;
                            LoggerManager.systemLogger.warn("encryptFormat::::::::Others Finished: C1_C2_C3_WITHOUT_0x04: " + Hex.toHexString(encryptData));
                        }

                    } else {

                        // Any other output that did not pass as ASN.1 falls back to 1, and the
                        // ciphertext is logged.
                        sm2FormatType = 1;
                        LoggerManager.systemLogger.warn("encryptFormat::::::::Others Finished: C1_C3_C2_WITH_ASN1: " + Hex.toHexString(encryptData));
                    }
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("encryptFormat::<<<<<<Failure: asnFormat limited for False", e);
                    sm2FormatType = 1;
                } catch (Throwable e) {
                    LoggerManager.exceptionLogger.error("encryptFormat::<<<<<<Failure: asnFormat limited for False", e);
                    sm2FormatType = 1;
                }
            }
            // A mismatch with the configured value is only logged; the probed value is the one
            // returned.
            if (sm2FormatType != CompatibleConfig.SM2HardLibOriginEncryptOutFormat) {
                LoggerManager.systemLogger.warn("encryptFormat:: the config type is " + CompatibleConfig.SM2HardLibOriginEncryptOutFormat
                        + ", but the real Type is " + sm2FormatType);
            }
            LoggerManager.systemLogger.warn("encryptFormat::<<<<<<Finished: sm2FormatType=" + sm2FormatType);
        } else {
            sm2FormatType = CompatibleConfig.SM2HardLibOriginEncryptOutFormat;
            LoggerManager.systemLogger.warn("encryptFormat::<<<<<<Finished: CompatibleConfig.SM2HardLibOriginEncryptOutFormat=" + sm2FormatType);
        }
        return sm2FormatType;
    }


    /**
     * Turns an SM2 signature into 64-byte raw r||s. A null array, a non-SM2 mType, or a signature
     * that is already 64 bytes passes through unchanged.
     */
    public static byte[] signedOutFormat(String mType, byte[] signData) {
        if (signData != null && SM2Decide.isSM2Type(mType)) {
            boolean systemLoggerEnabled = LoggerManager.systemLogger.isInfoEnabled();
            boolean dataChangedFlag = false;
            try {
                if (signData.length != 64) {
                    if (systemLoggerEnabled) {
                        LoggerManager.systemLogger.info("signedOutFormatSM2->signDataIn={}", SADKDebugger.dump(signData));
                    }

                    dataChangedFlag = true;
                    // Parses the input as ASN.1. Unlike in signedInFormat, a parse failure
                    // propagates to the caller.
                    signData = new ASN1SM2Signature(signData).getRSRaw64Bytes();

                    if (systemLoggerEnabled) {
                        LoggerManager.debugLogger.info("signedOutFormat>>signDataOut=" + SADKDebugger.dump(signData));
                    }
                }
            } catch (SecurityException e) {
                // Only SecurityException is logged here before it is rethrown; other exceptions
                // leave the method without a log entry.
                LoggerManager.exceptionLogger.error("signedOutFormatSM2 failed:signData= {}", SADKDebugger.dump(signData), e);
                throw e;
            }
            if (dataChangedFlag && systemLoggerEnabled) {
                LoggerManager.systemLogger.info("signedOutFormatSM2->signDataOU={}", SADKDebugger.dump(signData));
            }
        }
        return signData;
    }

    /**
     * Prepares an SM2 signature for a provider whose layout is given by asn1Format. With true, a
     * 64-byte raw signature is wrapped in ASN.1 and longer input is left alone. With false, any
     * input that is not 64 bytes is reduced to raw r||s.
     */
    public static byte[] signedInFormat(String mType, byte[] signData, boolean asn1Format) {
        if (signData != null && SM2Decide.isSM2Type(mType)) {
            boolean systemLoggerEnabled = LoggerManager.systemLogger.isInfoEnabled();
            boolean dataChangedFlag = false;
            try {
                if (asn1Format) {
                    if (signData.length == 64) {

                        if (systemLoggerEnabled) {
                            LoggerManager.systemLogger.info("signedInFormatSM2->signDataIn={}", SADKDebugger.dump(signData));
                        }

                        dataChangedFlag = true;
                        signData = new ASN1SM2Signature(signData).getEncoded();

                        if (systemLoggerEnabled) {
                            LoggerManager.systemLogger.info("signedInFormatSM2->signDataOut={}", SADKDebugger.dump(signData));
                        }
                    }
                } else {
                    if (signData.length != 64) {
                        if (systemLoggerEnabled) {
                            LoggerManager.systemLogger.info("signedInFormatSM2->signDataIn={}", SADKDebugger.dump(signData));
                        }

                        dataChangedFlag = true;
                        signData = new ASN1SM2Signature(signData).getRSRaw64Bytes();

                        if (systemLoggerEnabled) {
                            LoggerManager.systemLogger.info("signedInFormatSM2->signDataOut={}", SADKDebugger.dump(signData));
                        }
                    }
                }
            } catch (Exception e) {
                // Parse failures are logged and swallowed, so the original bytes are returned
                // unchanged.
                LoggerManager.exceptionLogger.error("signedInFormat::<<<<<<Failure: skip ->signDataIn={}", SADKDebugger.dump(signData), e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("signedInFormat::<<<<<<Failure: skip ->signDataIn={}", SADKDebugger.dump(signData), e);
            }

            // dataChangedFlag is set before the conversion, so this line also logs after a failed
            // conversion.
            if (dataChangedFlag && systemLoggerEnabled) {
                LoggerManager.systemLogger.info("signedInFormat->signDataOu={}", SADKDebugger.dump(signData));
            }
        }

        return signData;
    }


    /**
     * Converts ciphertext from the provider's format sm2HardEncryptedType into the output format
     * configured for callers. When the two formats are equal, the same array is returned.
     */
    public static byte[] sm2EncryptOutFormat(byte[] encryptedData, int sm2HardEncryptedType) {
        int sm2EncryptedOutType = CompatibleConfig.SM2OutputFormatEncryptedBytes;

        boolean systemLoggerEnabled = LoggerManager.systemLogger.isInfoEnabled();
        if (systemLoggerEnabled) {
            LoggerManager.systemLogger.info("sm2EncryptOutFormat->sm2HardEncryptedType={}, encryptedDataIn={}", sm2HardEncryptedType, SADKDebugger.dump(encryptedData));
        }

        boolean dataChangedFlag = false;
        if (sm2HardEncryptedType != sm2EncryptedOutType) {
            dataChangedFlag = true;

            try {
                ASN1SM2Cipher out = new ASN1SM2Cipher(encryptedData, sm2HardEncryptedType);
                // On failure, encryptedData keeps the original bytes, so the caller gets them
                // still in the provider's format.
                encryptedData = out.getEncryptedBytes(sm2EncryptedOutType);
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("sm2EncryptOutFormat::<<<<<<Failure: skip setting encryptedData=" + SADKDebugger.dump(encryptedData), e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("sm2EncryptOutFormat::<<<<<<Failure: skip setting encryptedData=" + SADKDebugger.dump(encryptedData), e);
            }
        }

        if (dataChangedFlag && systemLoggerEnabled) {
            LoggerManager.systemLogger.info("sm2EncryptOutFormat->sm2HardEncryptedType={}, encryptedDataOu={}", sm2HardEncryptedType, SADKDebugger.dump(encryptedData));
        }

        return encryptedData;
    }


    /**
     * Reverse of sm2EncryptOutFormat: rewrites ciphertext from the caller's format into the
     * provider's format before decryption, for example from 16 to 1 when the provider reads ASN.1.
     * Equal formats or a failed parse return the input unchanged.
     */
    public static byte[] sm2DecryptInFormat(byte[] encryptData, int sm2EncryptedType, int sm2EncryptFormatProviderType) {
        boolean systemLoggerEnabled = LoggerManager.systemLogger.isInfoEnabled();
        if (systemLoggerEnabled) {
            LoggerManager.systemLogger.info("sm2EncryptOutFormat->sm2EncryptedType={}, encryptedDataIn={}", sm2EncryptedType, SADKDebugger.dump(encryptData));
        }

        boolean dataChangedFlag = false;
        if (sm2EncryptedType != sm2EncryptFormatProviderType) {
            dataChangedFlag = true;
            try {
                ASN1SM2Cipher asn1EncryptedData = new ASN1SM2Cipher(encryptData, sm2EncryptedType);
                encryptData = asn1EncryptedData.getEncryptedBytes(sm2EncryptFormatProviderType);
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("sm2DecryptInFormat::<<<<<<Failure: skip setting encryptData=" + SADKDebugger.dump(encryptData), e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("sm2DecryptInFormat::<<<<<<Failure: skip setting encryptData=" + SADKDebugger.dump(encryptData), e);
            }
        }

        if (dataChangedFlag && systemLoggerEnabled) {
            LoggerManager.systemLogger.info("sm2EncryptOutFormat->sm2EncryptedType={}, encryptedDataOu={}", sm2EncryptedType, SADKDebugger.dump(encryptData));
        }
        return encryptData;
    }



    /**
     * Reads encryptData as format trySM2Format, re-encodes it in that same format, decrypts it
     * with the private key and compares the result with sourceData. It returns true only on an
     * exact match, and any failure counts as false. The shared cipher is re-initialised to decrypt
     * mode on each try, so trials can run one after another.
     */
    private static boolean trySM2Decrypt(Cipher cipher, byte[] encryptData, byte[] sourceData, KeyPair keypair, int trySM2Format) {
        boolean passed = false;
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("encryptFormat::::::::Tried trySM2DecryptFormatType=" + trySM2Format);
        }

        try {
            ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, trySM2Format);
            cipher.init(Cipher.DECRYPT_MODE, keypair.getPrivate());
            byte[] decryptData = cipher.doFinal(asn1.getEncryptedBytes(trySM2Format));
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("encryptFormat::::::::Tried  sourceData=" + Hex.toHexString(sourceData));
                LoggerManager.debugLogger.debug("encryptFormat::::::::Tried decryptData=" + Hex.toHexString(decryptData));
            }

            passed = Arrays.equals(sourceData, decryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("trySM2Decrypt::<<<<<<Failure  trySM2DecryptFormatType=" + trySM2Format, e);
            passed = false;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("trySM2Decrypt::<<<<<<Failure  trySM2DecryptFormatType=" + trySM2Format, e);
            passed = false;
        }

        return passed;
    }

}
