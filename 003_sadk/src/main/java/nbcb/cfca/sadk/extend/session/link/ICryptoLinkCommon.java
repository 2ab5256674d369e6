package nbcb.cfca.sadk.extend.session.link;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 设备通信规范，接口函数类型及返回值参见《密码设备应用接口规范--GM∕T0018-2012.PDF》chs.7.x
 */
public interface ICryptoLinkCommon {
    /**
     * 装载sdf native库。
     */
    void loadSDFLib(String sdfLibPath) throws CryptoException;

    /**
     * 卸载sdf native库。检验能否调用
     *
     */
    void unloadLib() throws CryptoException;

    /**
     * 打开设备。
     *
     * @return 返回值  DeviceHandle 句柄
     */
    long openDevice() throws CryptoException;

    /**
     * 关闭设备。
     *
     * @param deviceHandle 句柄
     */
    int closeDevice(long deviceHandle) throws CryptoException;

    /**
     * 创建一个与设备的会话
     *
     * @param deviceHandle 句柄
     * @return 返回值  SessionHandle 句柄
     */
    long openSession(long deviceHandle) throws CryptoException;

    /**
     * 关闭与设备的会话
     *
     * @param sessionHandle 会话句柄
     */
    int closeSession(long sessionHandle) throws CryptoException;

    /**
     * 检查管理员或用户是否在线.
     *
     * @param sessionHandle 会话句柄
     * @param pucStatus     u8[ 1 ]
     */
    int getLoginStatus(long sessionHandle, byte [ ] pucStatus) throws CryptoException;

    /**
     * 获取设备的基本信息，包括厂商信息、设备的序列号、支持的算法、支持的最大模长等
     *
     * @param sessionHandle 会话句柄
     * @param deviceInfo    设备信息 byte[21]
     */
    int getDeviceInfo(long sessionHandle, byte [ ] deviceInfo) throws CryptoException;



    /**
     * 空闲测试。在一段时间内，设备没有收到任何指令时，设备可利用此指令对空闲状态进行测试并计时。
     *
     * @param sessionHandle 会话句柄
     */
    int idleTest(long sessionHandle) throws CryptoException;

    /**
     * 获取设备的序列号，包括 SN
     *
     * @param sessionHandle 会话句柄
     */
    int getSNAndHwVersion(Long sessionHandle, byte[] devicesInfoOutput) throws CryptoException;
}
