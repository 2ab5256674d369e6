/*
 * Holds int constants; ICryptoBridge extends this interface so implementers see them unqualified,
 * and CryptoLinkManager sizes its device-list buffer with DEVICEINFOS_LENGTH.
 */
package nbcb.cfca.sadk.extend.session.bridge;

public interface CryptoConstant {

	public static final int OKAY = 0;

	public static final int ENCRYPTION_KEY = 1;//加密密钥对
	public static final int SIGNATURE_KEY = 2;//签名密钥对

	public static final int LOGIN_STATUS_LENGTH = 1;
	public static final int DEVICEINFO_LENGTH = 21;
	public static final int DEVICEINFOS_LENGTH = 1024;

	public static final int FILE_BUFFSIZE = 65536;////客户端文件长度缓存长度
}
