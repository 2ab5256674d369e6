/*
 * Holds the sizes and algorithm identifiers for SM2 card data. With a 32-byte strength the public
 * key record is 68 bytes and the private one 36. Card cipher text has 100 fixed bytes against 96
 * in raw form.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

public interface SM2CardConstant {

    int ALG_ID_SM2 = 0x00020100;

    int ALG_ID_SM2_PRIVATEKEY_DECRYPT = 0x00020200;

    int SM2_STRENGTH_BITS = 256;

    int SM2_STRENGTH_BYTES = SM2_STRENGTH_BITS / 8;

    int SM2_PUB_KEY_DATA_LENGTH = 2 + 2 + SM2_STRENGTH_BYTES + SM2_STRENGTH_BYTES;

    int SM2_PRI_KEY_DATA_LENGTH = 2 + 2 + SM2_STRENGTH_BYTES;

    int SM3_LENGTH = 32;

    int SM2_SIGN_LENGTH = 64;

    int SM2_CIPHER_CARD_FIXED_LENGTH = SM3_LENGTH + SM2_PUB_KEY_DATA_LENGTH;

    int SM2_CIPHER_RAW_FIXED_LENGTH = SM3_LENGTH + SM2_SIGN_LENGTH;

    int SM2_ENCRYPTKEY_CIPHER_LENGTH = 192;

}
