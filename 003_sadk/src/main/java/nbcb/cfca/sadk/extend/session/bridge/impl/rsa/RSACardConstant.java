/*
 * Size limits and fixed data lengths shared by the RSA card classes; the 1024 to 4096 bit modulus
 * bounds drive the range checks in RSACardBigIntegers.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import nbcb.cfca.sadk.extend.session.bridge.CryptoConstant;

/**
 * RSA常量定义
 *
 *
 */
interface RSACardConstant extends CryptoConstant {

	/** RSA最大模长度，8bit为人单位, 4096bit, 512bytes */
	int RSA_MODULUS_BITLENGTH_MAX = 4096;
	/** RSA最小模长度，8bit为人单位, 1024bit */
	int RSA_MODULUS_BITLENGTH_MIN = 1024;

	int RSA_MODULUS_LENGTH_MAX = RSA_MODULUS_BITLENGTH_MAX >> 3;

	int RSA_EXPONENT_LENGTH_MAX = 4;

	/** 公钥常量数据长度 */
	int RSA_PUB_KEY_DATA_LENGTH = 1028;

	/** 私钥常量数据长度 */
	int RSA_PRI_KEY_DATA_LENGTH = 2820;
}
