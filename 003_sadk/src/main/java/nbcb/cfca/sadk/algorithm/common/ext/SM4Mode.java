/*
 * Holds the three SM4 transformation strings, all with PKCS7 padding, and tests whether a string
 * is one of them or names a mode taking an IV.
 */
package nbcb.cfca.sadk.algorithm.common.ext;

public final class SM4Mode {

    public final String SM4_CBC = "SM4/CBC/PKCS7Padding";

    public final String SM4_ECB = "SM4/ECB/PKCS7Padding";
    
    public final String SM4_OFB = "SM4/OFB/PKCS7Padding";

    public boolean equals(String transformation){
        return transformation != null
                && (SM4_CBC.equals(transformation) || SM4_ECB.equals(transformation) || SM4_OFB.equals(transformation));
    }

    /**
     * A match at index 0 is not counted; in "SM4/CBC/PKCS7Padding" the mode sits at index 4.
     */
    public boolean isNeedIV(String transformation){
        // ECB mode needs no IV
        return transformation != null
                 && (transformation.indexOf("CBC") > 0 || transformation.indexOf("OFB")>0);
    }


}
