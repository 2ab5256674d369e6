/*
 * Keeps one Session per device name in a process-wide map. initialize builds the session for a
 * known name and stores it; openSession hands the stored one back. initialize must therefore come
 * first, or openSession throws PKIException. The two software names reuse their library
 * singletons, while JCARD_LIB and JHARD_LIB construct a new session from param. Names are matched
 * exactly and case-sensitively.
 */
package nbcb.cfca.sadk.lib.crypto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.lib.crypto.card.CardLib;
import nbcb.cfca.sadk.lib.crypto.card.CardLibParams;
import nbcb.cfca.sadk.lib.crypto.hard.HardLib;
import nbcb.cfca.sadk.lib.crypto.jni.JNISoftLib;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 密码会话工厂: 先以设备名 {@link #initialize(String, Object)}, 再以同名 {@link #openSession(String)}。
 * <p>
 * 设备名: JSOFT_LIB(BCSoftLib, 纯Java软件库), JNISOFT_LIB(JNISoftLib), JCARD_LIB(CardLib, 参数为卡配置),
 * JHARD_LIB(HardLib, 参数为密码机Provider类名)。一个设备名只初始化一次, 之后的初始化沿用已有会话。
 */
public final class JCrypto {

    private static final String JSOFT_LIB = "JSOFT_LIB";
    private static final String JNISOFT_LIB = "JNISOFT_LIB";
    private static final String JCARD_LIB = "JCARD_LIB";
    private static final String JHARD_LIB = "JHARD_LIB";

    private static final JCrypto INSTANCE = new JCrypto();

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return INSTANCE;
    }

    /**
     * @param deviceName 设备名
     * @param param      设备参数, JSOFT_LIB与JNISOFT_LIB不需要(可为null)
     */
    public synchronized void initialize(String deviceName, Object param) throws PKIException {
        if (deviceName == null) {
            throw new PKIException(PKIException.INIT, PKIException.INIT_DES + ": missing deviceName");
        }
        // A name that is already present returns at once, so a later call with a different param
        // keeps the first session.
        if (sessions.containsKey(deviceName)) {
            return;
        }
        Session session;
        if (JSOFT_LIB.equals(deviceName)) {
            session = BCSoftLib.INSTANCE();
        } else if (JNISOFT_LIB.equals(deviceName)) {
            session = JNISoftLib.INSTANCE();
        } else if (JCARD_LIB.equals(deviceName)) {
            session = new CardLib(CardLibParams.build(param));
        } else if (JHARD_LIB.equals(deviceName)) {
            // param must be a String; any other type fails with ClassCastException rather than
            // PKIException.
            session = new HardLib((String) param);
        } else {
            throw new PKIException(PKIException.INIT, PKIException.INIT_DES + ": unsupported deviceName=" + deviceName);
        }
        sessions.put(deviceName, session);
        LoggerManager.systemLogger.info("JCrypto initialize {}: {}", deviceName, session.getClass().getName());
    }

    public Session openSession(String deviceName) throws PKIException {
        Session session = deviceName == null ? null : sessions.get(deviceName);
        if (session == null) {
            throw new PKIException("openSession failure: " + deviceName + " is not initialized");
        }
        return session;
    }
}
