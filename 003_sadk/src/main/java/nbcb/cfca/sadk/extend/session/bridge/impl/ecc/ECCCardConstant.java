package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

/**
 * 加密卡ECC常量表
 * <p/>
 * ECC数据格式说明
 * <ul>
 * <li>ECCPublicKeyBlob 140字节</li>
 * <li>ECCPrivateKeyBlob 74字节</li>
 * <li>04-07 密钥算法模长(BitLength)，其中04-05为0</li>
 * </ul>
 * 
 */
public interface ECCCardConstant
{

	/** 加密算法名称EC */
	String ALGORITHM_EC = "EC";
	
	/** ECC最大密钥长度521(bit) */
	public static final int ECC_STRENGTH_MAXBITS = 521;

	/** ECC最大密钥长度66(bytes) */
	public static final int ECC_STRENGTH_MAXBYTES = 66;
	
	/** ECCPublicKeyBlob len */
	public static final int ECC_PUB_KEY_DATA_LENGTH = 140;

	/** ECCPrivateKeyBlob len */
	public static final int ECC_PRI_KEY_DATA_LENGTH = 74;

	/** ECC签名len */
	public static final int ECC_SIGN_LENGTH = 132;
	
	/** 算法标识 ECC */
	public static final int ALG_ID_ECC = 0x00040000;
}
