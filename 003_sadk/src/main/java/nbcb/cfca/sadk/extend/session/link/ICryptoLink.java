package nbcb.cfca.sadk.extend.session.link;

/**
 * 设备通信规范，接口函数类型及返回值参见《密码设备应用接口规范--GM∕T0018-2012.PDF》chs.7.x
 */
public interface ICryptoLink extends ICryptoLinkCommon, ICryptoLinkPartRSA, ICryptoLinkPartSM2, ICryptoLinkPartECC {
}
