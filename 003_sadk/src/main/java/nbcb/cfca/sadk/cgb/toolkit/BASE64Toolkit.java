package nbcb.cfca.sadk.cgb.toolkit;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.util.Base64;

/**
 * BASE64编码、解码处理。
 */
public final class BASE64Toolkit {

	private BASE64Toolkit() {
	}
	
	/**
	 * BASE64编码。
	 * 
	 * @param data
	 *            待编码数据
	 * @return 进行BASE64编码过的数据。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public static String encode(byte[] data) throws PKIException {
		// Null is rejected with an unchecked IllegalArgumentException, not PKIException, as in
		// every toolkit class here.
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}
		
		return Strings.fromByteArray(Base64.encode(data));
	}

	/**
	 * BASE64解码。
	 * 
	 * @param base64Text
	 *            待解码数据
	 * @return 进行BASE64解码过的数据。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public static byte[] decode(String base64Text) throws PKIException {
		if (base64Text == null) {
			throw new IllegalArgumentException("null not allowed for base64Text");
		}
		
		// Errors from the decoder pass through as they are; nothing here wraps them in
		// PKIException.
		return Base64.decode(base64Text);
	}
}
