/*
 * Builds short text descriptions of crypto objects for debug output, and those descriptions never
 * throw. Each static dump overload maps null to "none". Each overload with a try block catches
 * exceptions from the inspected object and returns a failure marker for that type. Private and
 * secret keys appear only as their algorithm plus "hidden", or as a public modulus or point, while
 * public keys, IVs and raw bytes are printed as hex. setDebugger lazily creates the single
 * instance and runs Environments.environments() once before publishing it.
 */
package nbcb.cfca.sadk.system;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.SecretKey;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.card.SM2Key;
import nbcb.cfca.sadk.lib.crypto.card.c200.ECCCardPrivateKey;
import nbcb.cfca.sadk.lib.crypto.card.c200.ECCCardPublicKey;
import nbcb.cfca.sadk.lib.crypto.card.c200.SM2CardKey;
import nbcb.cfca.sadk.lib.crypto.card.c200.SM2CardPrivateKey;
import nbcb.cfca.sadk.lib.crypto.card.c200.SM2CardPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.util.ASN1Dump;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * 系统调试信息输出类
 */
public final class SADKDebugger {
    
    
    /**
     * Size limit shared by dump(String), dump(byte[]) and dumpBase64. It is package-visible and
     * not final, so classes in this package can change it.
     */
    static int dumpLength = 10240;
    /**
     * This is volatile so that the unlocked check in setDebugger sees a non-null value only after
     * construction and Environments.environments() have completed.
     */
    private static volatile SADKDebugger singleton=null;
    
    /**
     * Private so that setDebugger is the only way to obtain an instance.
     */
    private SADKDebugger(){
       
    }
    
    
    /**
     * Double-checked locking: the first check avoids taking the lock once initialized, and the
     * second check inside the lock stops two racing threads from both running
     * Environments.environments(). singleton is assigned only after that call returns, so if it
     * throws, singleton stays null and a later call retries.
     */
    public static SADKDebugger setDebugger() {
        if (singleton == null) {
            synchronized (SADKDebugger.class) {
                if (singleton == null) {
                    SADKDebugger sadkDebugger = new SADKDebugger();
                    Environments.environments();
                    singleton = sadkDebugger;
                }
            }
        }
        return singleton;
        
        
    }

    /**
     * Hex digits come without padding, e.g. 255 gives "[hex]ff". Negative values keep a minus
     * sign, as BigInteger.toString(16) does.
     */
    public static String dump(BigInteger bigInteger) {
        String info = null;
        if (bigInteger == null) {
            info = "none";
        } else {
            info = "[hex]" + bigInteger.toString(16);
        }
        return info;
    }

    /**
     * Reports only the runtime class name of the session, never its state.
     */
    public static String dump(Session session) {
        String info = null;
        if (session == null) {
            info = "none";
        } else {
            info = "[session]" + session.getClass().getName();
        }
        return info;
    }

    /**
     * Only the stream's class is shown; the stream is not read, so its position is unchanged.
     */
    public static String dump(InputStream inputStream) {
        String info = null;
        if (inputStream == null) {
            info = "none";
        } else {
            info = "[stream]" + inputStream.getClass().getName();
        }
        return info;
    }

    /**
     * Nothing is written to the stream; only its class name is reported.
     */
    public static String dump(OutputStream outputStream) {
        String info = null;
        if (outputStream == null) {
            info = "none";
        } else {
            info = "[stream]" + outputStream.getClass().getName();
        }
        return info;
    }

    /**
     * Relies on Mechanism.toString; any exception from it becomes "FailureMechanism".
     */
    public static String dump(Mechanism mechanism) {
        String info = null;
        try {
            if (mechanism == null) {
                info = "none";
            } else {
                info = mechanism.toString();
            }
        } catch (Exception e) {
            info = "FailureMechanism";
        }
        return info;
    }

    /**
     * Length is counted in chars: a 10240-char string is returned unchanged, while a 10241-char
     * one becomes the marker. There is no try block here.
     */
    public static String dump(String str) {
        String info = null;
        if (str == null) {
            info = "none";
        } else {
            if (str.length() > dumpLength) {
                info = "more than 10K";
            } else {
                info = str;
            }
        }
        return info;
    }

    /**
     * Returns a StringBuffer rather than a String. The output is the key's toString followed by
     * its hex encoding. If getEncoded fails, the marker is appended after the toString text
     * already written.
     */
    public static StringBuffer dump(PublicKey publicKey) {
        StringBuffer info = new StringBuffer();
        try {
            if (publicKey == null) {
                info.append("none");
            } else {
                info.append(publicKey);
                info.append( "\n PublicKeyEncoding: " + "[hex]" + Hex.toHexString(publicKey.getEncoded()));
            }
        } catch (Exception e) {
            info.append("FailurePublicKey");
        }
        return info;
    }

    /**
     * Overloads are chosen by compile-time type, so an SM2 key declared as PrivateKey lands here
     * and prints its public point, unlike dump(SM2PrivateKey). The private value itself is not
     * printed in any branch.
     */
    public static String dump(PrivateKey pirvateKey) {
        String info = null;
        try {
            if (pirvateKey == null) {
                info = "none";
            } else if (pirvateKey instanceof RSAPrivateKey) {
                // For RSA only the public modulus is shown; a null modulus prints as an empty
                // string.
                BigInteger modulus =((RSAPrivateKey) pirvateKey).getModulus();
                String modulusStr = (modulus == null)? "" : modulus.toString(16);
                info = pirvateKey.getAlgorithm() + ":  modulus= " + modulusStr;
            } else if (pirvateKey instanceof SM2PrivateKey) {                
                // A null public key or coordinate throws here and the result becomes
                // "FailurePrivateKey".
                SM2PublicKey pubKey = ((SM2PrivateKey) pirvateKey).getSM2PublicKey();
                BigInteger pubx = pubKey.getPubX_Int();
                BigInteger puby = pubKey.getPubY_Int();
                info = pirvateKey.getAlgorithm() + ":  pubx =" + pubx.toString(16) + " puby ="+puby.toString(16);
            }else{
                // Any other private key type reveals only its algorithm name.
                info = pirvateKey.getAlgorithm() + ":  hidden";
            }
        } catch (Exception e) {
            info = "FailurePrivateKey";
        }
        return info;
    }

    /**
     * The private half shows only its algorithm. The public half is printed as its hex encoding
     * first, then its toString. A null half throws, and the marker is appended after any text
     * already written.
     */
    public static StringBuffer dump(KeyPair keypair) {
        StringBuffer info = new StringBuffer();
        try {
            if (keypair == null) {
                info.append("none");
            } else {
                info.append("\n PrivateKey: " + keypair.getPrivate().getAlgorithm()+ ": hidden ");
                info.append( "\n PublicKeyEncoding: " + "[hex]" + Hex.toHexString(keypair.getPublic().getEncoded()));
                info.append(keypair.getPublic());
            }
        } catch (Exception e) {
            info.append("FailureMechanism");
        }
        return info;
    }

    
    /**
     * Only PrivateKey and SecretKey instances are hidden. Any other key is printed as its
     * algorithm name directly followed by "[hex]" and its encoding, with no separator.
     */
    public static String dump(Key key) {
        String info = null;
        try {
            if (key == null) {
                info = "none";
            } else {
                // 私钥和对称密钥不输出密钥值
                if (key instanceof PrivateKey || key instanceof SecretKey) {
                    info = key.getAlgorithm() + ": hidden ";
                }else{
                    info = key.getAlgorithm() + "[hex]" + Hex.toHexString(key.getEncoded());
                }
            }
        } catch (Exception e) {
            info = "FailureKey";
        }
        return info;
    }

    /**
     * Only the IV is shown. An object whose IV is null yields the text "null", which is distinct
     * from "none" for a null parameter.
     */
    public static String dump(CBCParam cbcParam) {
        String info = null;
        try {
            if (cbcParam == null) {
                info = "none";
            } else {
                if(cbcParam.getIv() == null){
                    info ="null";
                }else{
                    info = "[hex]" + Hex.toHexString(cbcParam.getIv());
                }
                
            }
        } catch (Exception e) {
            info = "FailureCBCParam";
        }
        return info;
    }
    
    
    /**
     * ASN1Dump is called with verbose set to true, which prints element contents in full. No
     * length limit is applied here.
     */
    public static String dump(ASN1Encodable asn1Encodable) {
        String info = null;
        try {
            if (asn1Encodable == null) {
                info = "none";
            } else {
                info = ASN1Dump.dumpAsString(asn1Encodable, true);
            }
        } catch (Exception e) {
            info = "FailureASN1Encodable";
        }
        return info;
    }
    
    /**
     * Arguments typed as ASN1Primitive resolve to this overload and get their own failure marker;
     * the dump call is the same.
     */
    public static String dump(ASN1Primitive asn1primitive) {
        String info = null;
        try {
            if (asn1primitive == null) {
                info = "none";
            } else {
                info = ASN1Dump.dumpAsString(asn1primitive, true);
            }
        } catch (Exception e) {
            info = "FailureASN1Primitive";
        }
        return info;
    }
    
    
    /**
     * Delegates to X509Cert.toString; any exception gives "FailureX509Cert".
     */
    public static String dump(X509Cert x509Cert) {
        String info = null;
        try {
            if (x509Cert == null) {
                info = "none";
            } else {
                info = x509Cert.toString();
            }
        } catch (Exception e) {
            info = "FailureX509Cert";
        }
        return info;
    }
    
    /**
     * Certificates are concatenated with no separator, and a null element appends "null" through
     * StringBuffer.append. An empty array is treated the same as null.
     */
    public static String dump(X509Cert[] x509Certs) {
        String info = null;
        try {
            if (x509Certs == null || x509Certs.length == 0 ) {
                info = "none";
            } else {
                StringBuffer infos = new StringBuffer();
                for (int i = 0; i < x509Certs.length; i++) {
                    infos.append(x509Certs[i]);
                }
                
                info = infos.toString();
            }
        } catch (Exception e) {
            info = "FailureX509Cert";
        }
        return info;
    }
    
    
    
    
    
    /**
     * The limit counts bytes: 10240 bytes give 20480 hex characters after the prefix, while 10241
     * bytes give the marker.
     */
    public static String dump(byte[] bytes) {
        String info = null;
        try {
            if (bytes == null) {
                info = "none";
            } else {
                if (bytes.length > dumpLength) {
                    info = "more than 10K";
                } else {
                    info = "[hex]" + Hex.toHexString(bytes);
                }
            }
        } catch (Exception e) {
            info = "FailureData";
        }
        return info;
    }

    
    /**
     * Uses the same 10240-byte limit; the text after the prefix comes from Strings.fromByteArray
     * applied to the raw bytes.
     */
    public static String dumpBase64(byte[] bytes) {
        String info = null;
        try {
            if (bytes == null) {
                info = "none";
            } else {
                if (bytes.length > dumpLength) {
                    info = "more than 10K";
                } else {
                    info = "[base64]" + Strings.fromByteArray(bytes);
                }
            }
        } catch (Exception e) {
            info = "FailureData";
        }
        return info;
    }
    
    
    

    
    /**
     * Shows only the key's default Z value in hex, or "noneZ" when it is null.
     */
    public static String dump(SM2Key cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = (cardKey.getDefaultZ() == null)? "noneZ":Hex.toHexString(cardKey.getDefaultZ());
            }
        } catch (Exception e) {
            info = "failureSM2CardKey";
        }
        return info;
    }
    
    /**
     * This and the following card-key overloads delegate to the object's toString and differ only
     * in their failure marker, so what they reveal depends on each class's toString.
     */
    public static String dump(SM2CardKey cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = cardKey.toString();
            }
        } catch (Exception e) {
            info = "failureSM2CardKey";
        }
        return info;
    }
    
    
    public static String dump(SM2CardPrivateKey cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = cardKey.toString();
            }
        } catch (Exception e) {
            info = "failureSM2CardPrivateKey";
        }
        return info;
    }

    public static String dump(SM2CardPublicKey cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = cardKey.toString();
            }
        } catch (Exception e) {
            info = "failureSM2CardPublicKey";
        }
        return info;
    }

    public static String dump(ECCCardPrivateKey cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = cardKey.toString();
            }
        } catch (Exception e) {
            info = "failureECCCardPrivateKey";
        }
        return info;
    }

    public static String dump(ECCCardPublicKey cardKey) {
        String info = null;
        try {
            if (cardKey == null) {
                info = "none";
            } else {
                info = cardKey.toString();
            }
        } catch (Exception e) {
            info = "failureECCCardPublicKey";
        }
        return info;
    }
    

    /**
     * Delegates to GenKeyAttribute.toString; any exception gives "failureGenKeyAttribute".
     */
    public static String dump(GenKeyAttribute genKeyAttribute) {
        String info = null;
        try {
            if (genKeyAttribute == null) {
                info = "none";
            } else {
                info = genKeyAttribute.toString();
            }
        } catch (Exception e) {
            info = "failureGenKeyAttribute";
        }
        return info;
    }
    


    
    //SM2
    public static StringBuffer dump(SM2PublicKey publicKey) {
        // Same layout as dump(PublicKey), toString then hex encoding, and chosen whenever the
        // argument's static type is SM2PublicKey.
        StringBuffer info = new StringBuffer();
        try {
            if (publicKey == null) {
                info.append("none");
            } else {
                info.append(publicKey);//调试信息
                info.append( "\n PublicKeyEncoding: " + "[hex]" + Hex.toHexString(publicKey.getEncoded()));
            }
        } catch (Exception e) {
            info.append("FailurePublicKey");
        }
        return info;
    }

    /**
     * Unlike dump(PrivateKey), this overload never prints the public point, so the same SM2 key is
     * described differently depending on its declared type.
     */
    public static String dump(SM2PrivateKey pirvateKey) {
        String info = null;
        try {
            if (pirvateKey == null) {
                info = "none";
            } else {
                info = pirvateKey.getAlgorithm() + ": hidden";
            }
        } catch (Exception e) {
            info = "FailurePrivateKey";
        }
        return info;
    }


}
