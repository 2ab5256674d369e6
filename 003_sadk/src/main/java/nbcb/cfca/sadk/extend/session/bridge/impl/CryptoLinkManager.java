/*
 * Opens one cryptographic device through a JNI-backed ICryptoLink and hands out session handles
 * for work on it. The constructor initialises OpenSSL, loads the SDF library, opens the device,
 * then opens either one shared session or sessionNumber pooled ones. Pooled callers take a handle
 * with pollSessionHandle and must return it with releaseSessionHandle; idleTest and getDeviceInfos
 * do this themselves in finally blocks. getDeviceInfo instead uses a temporary session and caches
 * the checked string. Steps slower than warningTimeThreshold are logged as warnings.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl;

import cryptokit.jni.JNIInit;
import cryptokit.jni.JNISDF;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoInfo;
import nbcb.cfca.sadk.extend.session.bridge.CryptoConstant;
import nbcb.cfca.sadk.extend.session.link.ICryptoLink;
import nbcb.cfca.sadk.extend.session.link.jni.CryptoLinkImp;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * <p>管理加密设备及其会话句柄。sessionNumber大于0时维护一个会话队列，
 * 调用方先申请空闲会话，用完后归还；否则所有调用共用同一个会话。<br>
 */
public final class CryptoLinkManager {

    /**
     * Compared against elapsed milliseconds; slower steps go to timeoutLogger.warn, faster ones to
     * systemLogger.info.
     */
    private final long warningTimeThreshold;// 告警时间阈值（毫秒）
    /**
     * Taken from the configuration with any negative value replaced by 5000; zero is kept and
     * makes poll give up at once when no handle is free.
     */
    private final long sessionHandleTimeout;// 获取会话的超时时间（毫秒）
    private final ICryptoLink cryptoAPI;// 加密API
    /**
     * Null when sessionsEnabled is false; otherwise holds only the currently free handles, so its
     * size drops while handles are out.
     */
    private final LinkedBlockingQueue<Long> sessionHandles;// 加密会话队列
    /**
     * Cache read and written only inside the synchronized getDeviceInfo; stays null until a read
     * and decode succeed.
     */
    private String deviceInfo = null;

    /**
     * Opened once in the constructor; getDeviceInfoBytes opens extra temporary sessions on it.
     */
    private final long deviceHandle;
    /**
     * The shared handle every caller gets when sessions are disabled; 0L when the queue is in use.
     */
    private final long sessionHandle;
    /**
     * Fixed once from sessionNumber > 0 and decides in every method whether sessionHandles or
     * sessionHandle is used.
     */
    private final boolean sessionsEnabled;

    /**
     * volatile so the double-checked locking in getSingleton publishes a fully built manager to
     * other threads.
     */
    private static volatile CryptoLinkManager SINGLETON = null;

    /**
     * Only the first successful call builds the instance from its cryptoInfo; the argument of
     * every later call is ignored. If construction throws, SINGLETON stays null and the next call
     * tries again.
     */
    public static CryptoLinkManager getSingleton(CryptoInfo cryptoInfo) throws CryptoException {
        if (SINGLETON == null) {
            synchronized (CryptoLinkManager.class) {
                if (SINGLETON == null) {
                    CryptoLinkManager manager = new CryptoLinkManager(cryptoInfo);
                    LoggerManager.systemLogger.info("CryptoManager build instance {}", manager);
                    SINGLETON = manager;
                }
            }
        }
        return SINGLETON;
    }

    /**
     * Public, so managers besides the singleton can be built; each one opens its own device handle
     * and sessions.
     */
    public CryptoLinkManager(CryptoInfo cryptoInfo) throws CryptoException {
        long strTime = System.currentTimeMillis();
        if (cryptoInfo == null) {
            throw new CryptoException("CryptoLinkManager construct failed: cryptoInfo is NULL");
        }
        String sdfLibPath = cryptoInfo.getSdfLibPath();
        long warningTimeThreshold = cryptoInfo.getWarningTimeThreshold();
        int sessionNumber = cryptoInfo.getSessionNumber();
        long sessionHandleTimeout = cryptoInfo.getSessionTimeout();
        boolean supportIdleTest = cryptoInfo.isSupportIdleTest();

        LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},"
                        + "warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},supportIdleTest={})",
                sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, supportIdleTest);

        // Runs before any device call; any Throwable from it, including an Error from native
        // loading, becomes a CryptoException.
        try {
            JNIInit.initOpenSSL();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct initOpenSSL failed", e);
            throw new CryptoException("CryptoSessionManager construct initOpenSSL failed", e);
        }

        try {
            ICryptoLink cryptoAPI = new CryptoLinkImp(new JNISDF(), warningTimeThreshold,supportIdleTest);

            // Assigned before openCryptoSession runs, because that method reads
            // this.warningTimeThreshold for its timing log.
            this.warningTimeThreshold = warningTimeThreshold;
            // For example -1 becomes 5000, while 0 and 3000 are kept as given.
            this.sessionHandleTimeout = sessionHandleTimeout < 0 ? 5000 : sessionHandleTimeout;

            cryptoAPI.loadSDFLib(sdfLibPath);

            long deviceHandle = cryptoAPI.openDevice();
            LoggerManager.systemLogger.info("deviceHandle={}", deviceHandle);

            this.deviceHandle = deviceHandle;
            this.cryptoAPI = cryptoAPI;
            // 设置Session最大打开数
            if (sessionNumber <= 0) {
                sessionsEnabled = false;
                this.sessionHandle = cryptoAPI.openSession(deviceHandle);
                this.sessionHandles = null;
                LoggerManager.systemLogger.info("sessionsEnabled={}, sessionHandle={}",
                        sessionsEnabled, sessionHandle);
            } else {
                sessionsEnabled = true;
                this.sessionHandle = 0L;
                this.sessionHandles = openCryptoSession(cryptoAPI, deviceHandle, sessionNumber);
                LoggerManager.systemLogger.info("sessionsEnabled={}, sessionNumber={}",
                        sessionsEnabled, sessionHandles.size());
            }
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct failed", e);
            throw e;
        }
        // Measures the whole construction, including OpenSSL init, library load and session
        // opening.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoSessionManager construct(sdfLibPath={},"
                    + "warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={})", sdfLibPath,
                    warningTimeThreshold, sessionNumber, sessionHandleTimeout);
        } else {
            LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},"
                    + "warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={})", sdfLibPath,
                    warningTimeThreshold, sessionNumber, sessionHandleTimeout);
        }
    }

    /**
     * 获取加密Session队列
     */
    private LinkedBlockingQueue<Long> openCryptoSession(ICryptoLink cryptoAPI, long deviceHandle, int sessionNumber)
            throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("OpenCryptoSession...");
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        // Sessions open one at a time; i is incremented first so the log numbers them from 1.
        int i = 0;
        try {
            while (i < sessionNumber) {
                ++i;
                long session = cryptoAPI.openSession(deviceHandle);
                LoggerManager.systemLogger.info("OpenCryptoSession sessionHandle#{}={}", i, session);
                sessionHandles.add(session);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        }

        LoggerManager.systemLogger.info("OpenCryptoSession Successfully!");

        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("OpenCryptoSession costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("OpenCryptoSession costTime={}", costTime);
        }
        return sessionHandles;
    }

    /**
     * Returns a pooled handle that the caller must later pass to releaseSessionHandle, or, when
     * sessions are disabled, the shared handle, which needs no release. Never returns null: a
     * timeout or interrupt throws instead.
     */
    protected Long pollSessionHandle() throws CryptoException {
        Long sessionHandle;
        if (sessionsEnabled) {
            long strTime = System.currentTimeMillis();
            // 获取连接
            try {
                // poll returns null on timeout rather than throwing, which the null check below
                // turns into a CryptoException.
                sessionHandle = sessionHandles.poll(this.sessionHandleTimeout, TimeUnit.MILLISECONDS);// 获取连接
            } catch (InterruptedException e) {
                LoggerManager.exceptionLogger.error("pollSessionHandle throw InterruptedException", e);
                throw new CryptoException("pollSessionHandle throw InterruptedException", e);
            }

            if (sessionHandle == null) {
                LoggerManager.exceptionLogger.error("pollSessionHandle timeout in {} milliseconds",
                        this.sessionHandleTimeout);
                throw new CryptoException("pollSessionHandle timeout in " + this.sessionHandleTimeout + " milliseconds");
            }
            // The wait is logged so an exhausted pool shows up as warnings once it exceeds
            // warningTimeThreshold.
            long costTime = System.currentTimeMillis() - strTime;
            if (costTime > warningTimeThreshold) {
                LoggerManager.timeoutLogger.warn("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}",
                        NumberHelper.hex(sessionHandle), costTime, this.sessionHandleTimeout);
            } else {
                LoggerManager.systemLogger.info("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}",
                        NumberHelper.hex(sessionHandle), costTime, this.sessionHandleTimeout);
            }
        } else {
            sessionHandle = this.sessionHandle;
        }
        return sessionHandle;
    }

    /**
     * Adds the handle back with no check that it came from the queue or is not already in it, so
     * each handle from pollSessionHandle must be released exactly once; releasing it twice would
     * let two callers share a session. Does nothing when sessions are disabled or the handle is
     * null.
     */
    protected void releaseSessionHandle(Long sessionHandle) throws CryptoException {
        if (sessionsEnabled && sessionHandle != null) {
            LoggerManager.systemLogger.info("releaseSessionHandle sessionHandle={}",
                    NumberHelper.hex(sessionHandle));
            sessionHandles.add(sessionHandle);// 释放连接
        }
    }
    /**
     * Returns true or throws; it never returns false, since any nonzero device result raises a
     * CryptoException.
     */
    protected boolean idleTest() throws CryptoException {
        LoggerManager.systemLogger.info("idleTest running: ");
        boolean idleTestResult = false;
        Long sessionHandle = null;
        try {
            sessionHandle = this.pollSessionHandle();
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}", NumberHelper.hex(sessionHandle));

            int returnValue = cryptoAPI.idleTest(sessionHandle);
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}, returnValue={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
            idleTestResult = returnValue == 0;
            if(!idleTestResult){
                LoggerManager.exceptionLogger.error("idleTest sessionHandle: {}, returnValue={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
                throw new CryptoException("idleTest failed: returnValue=" + NumberHelper.hex(returnValue));
            }
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw new CryptoException("idleTest failed", e);
        } finally {
            // Puts the pooled handle back even when the test fails; a null handle means poll
            // itself failed and there is nothing to return.
            if (sessionsEnabled && sessionHandle != null) {
                sessionHandles.add(sessionHandle);// 释放连接
            }
        }
        LoggerManager.systemLogger.info("idleTest passed");
        return idleTestResult;
    }

    /**
     * synchronized guards the lazy cache. Failures are logged and swallowed, so it returns null
     * and the next call asks the device again; a string is cached only when decodeDeviceInfo
     * accepts it.
     */
    synchronized String getDeviceInfo() {
        if (deviceInfo == null) {
            byte[] deivceBytes = null;
            try {
                deivceBytes = getDeviceInfoBytes();
                String deviceVersion = Strings.fromByteArray(deivceBytes);
                // The 64-byte buffer is padded with NULs; cutting at the first one keeps only the
                // device string.
                int end = deviceVersion.indexOf('\0');
                if (end >= 0) {
                    deviceVersion = deviceVersion.substring(0, end);
                }
                LoggerManager.systemLogger.info("decodeDeviceInfo deviceVersion: {}", deviceVersion);
                // Decoded only to check and log the format; the DeviceInfo is discarded, and a
                // CryptoException here skips caching.
                DeviceInfo device = decodeDeviceInfo(deviceVersion);
                LoggerManager.systemLogger.info("decodeDeviceInfo deviceInfo: {}", device);
                deviceInfo = deviceVersion;
            } catch (CryptoException e) {
                LoggerManager.exceptionLogger.error("decodeDeviceInfo failed",
                        deivceBytes == null ? null : Hex.toHexString(deivceBytes));
            }
        }
        return deviceInfo;
    }


    /**
     * Opens a temporary session of its own instead of a pooled one, so it never waits on the pool;
     * the session is closed in finally whenever openSession gave a nonzero handle.
     */
    byte[] getDeviceInfoBytes() throws CryptoException {
        LoggerManager.systemLogger.info("GetDeviceInfo running: ");
        // Returned whole, including trailing zeros; getDeviceInfo does the trimming.
        byte[] deviceInfo = new byte[64];
        long sessionHandle = 0;
        try {
            sessionHandle = cryptoAPI.openSession(deviceHandle);
            LoggerManager.systemLogger.info("getDeviceInfo sessionHandle: {}", NumberHelper.hex(sessionHandle));
            int returnResult = cryptoAPI.getDeviceInfo(sessionHandle,deviceInfo);
            if(returnResult != 0){
                LoggerManager.exceptionLogger.error("GetDeviceInfo failed: returnResult={}",NumberHelper.hex(returnResult));
                throw new CryptoException("GetDeviceInfo failed: returnResult=" + NumberHelper.hex(returnResult));
            }
            LoggerManager.systemLogger.info("GetDeviceInfo sessionHandle: {}, returnResult={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("GetDeviceInfo failed");
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("GetDeviceInfo failed");
            throw new CryptoException("GetDeviceInfo failed", e);
        } finally {
            if (sessionHandle != 0) {
                cryptoAPI.closeSession(sessionHandle);// 关闭临时会话
            }
        }
        LoggerManager.systemLogger.info("GetDeviceInfo passed: deviceInfo={}",
                SADKDebugger.dump(deviceInfo ));
        return deviceInfo;
    }

    ICryptoLink getCryptoAPI() {
        return cryptoAPI;
    }

    /**
     * Borrows a pooled handle, returned in finally, and passes a 1024-byte buffer to
     * getSNAndHwVersion before decoding it.
     */
    public DeviceInfo[] getDeviceInfos() throws CryptoException {
        LoggerManager.systemLogger.info("getDeviceInfos running: ");
        Long sessionHandle = null;
        byte[] devicesInfoOutput = new byte[CryptoConstant.DEVICEINFOS_LENGTH];
        try {
            sessionHandle = this.pollSessionHandle();
            LoggerManager.systemLogger.info("getDeviceInfos sessionHandle: {}", NumberHelper.hex(sessionHandle));

            int returnValue = cryptoAPI.getSNAndHwVersion(sessionHandle, devicesInfoOutput);
            LoggerManager.systemLogger.info("getDeviceInfos sessionHandle: {}, returnValue={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
            if(returnValue != 0){
                LoggerManager.exceptionLogger.error("getDeviceInfos sessionHandle: {}, returnValue={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
                throw new CryptoException("getDeviceInfos failed: returnValue=" + NumberHelper.hex(returnValue));
            }
        }catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("getDeviceInfos failed");
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getDeviceInfos failed");
            throw new CryptoException("getDeviceInfos failed", e);
        } finally {
            if (sessionsEnabled && sessionHandle != null) {
                sessionHandles.add(sessionHandle);// 释放一个链接
            }
        }
        LoggerManager.systemLogger.info("getDeviceInfos passed: devicesInfoOutput={}",
                SADKDebugger.dump(devicesInfoOutput));
        return decodeDevicesInfo(devicesInfoOutput);
    }
    /**
     * Reads the bytes up to the first NUL, or the whole array if there is none, as a ';'-separated
     * list of records and decodes each one. Null input or an empty string yields null, not an
     * empty array.
     */
    private DeviceInfo[] decodeDevicesInfo(byte[] devicesInfoBytes) throws CryptoException{
        DeviceInfo[] deviceInfoItems = null;

        if(devicesInfoBytes == null){
            return deviceInfoItems;
        }

        // 定位以0结尾的设备信息串的长度
        int len = 0;
        while(len < devicesInfoBytes.length && devicesInfoBytes[len] != 0) {
            len++;
        }

        // False only when the info string is empty.
        if(len > 0){
            byte[] versionsBytes = new byte[len];
            System.arraycopy(devicesInfoBytes, 0, versionsBytes, 0, len);
            String devicesInfo = Strings.fromByteArray(versionsBytes);
            LoggerManager.systemLogger.info("decodeDevicesInfo devicesInfo: {}", devicesInfo);
            // split drops trailing empty strings, so "a;b;" gives two records, but an empty record
            // in the middle, as in "a;;b", reaches decodeDeviceInfo and fails its three-token
            // check.
            String[] versions = devicesInfo.split(";");
            deviceInfoItems = new DeviceInfo[versions.length];
            for(int i = 0; i< versions.length; ++i){
                deviceInfoItems[i] = decodeDeviceInfo(versions[i]);
            }
        }
        return deviceInfoItems;
    }
    /**
     * Parses one "cardType|serial|firmware[|pcb[|se]]" record; fewer than three fields or a
     * non-integer first field throws, and null input returns null. Example: "2|SN01|1.0.3" gives
     * cardType 2, serial SN01, firmware 1.0.3 and null pcb and se versions.
     */
    private DeviceInfo decodeDeviceInfo(String values) throws CryptoException{
        DeviceInfo deviceInfo = null;
        if(values != null){
            // split takes a regex, so the pipe is escaped; trailing empty fields are dropped, so
            // "2|SN|FW|" has three tokens and a null pcb version.
            String[] tokens = values.split("\\|");
            if(tokens.length < 3){
                throw new CryptoException("decodeDeviceInfo failed: invalid values->"+values);
            }
            int cardType;
            try {
                cardType = Integer.parseInt(tokens[0]);
            }catch (NumberFormatException e){
                throw new CryptoException("decodeDeviceInfo failed: invalid values->"+values,e);
            }
            String deviceSerialNumber = tokens[1];
            String firewareVersion = tokens[2];
            String pcbVersion = tokens.length > 3 ? tokens[3] : null;
            String seVersion =  tokens.length > 4 ?  tokens[4] : null;
            deviceInfo = new DeviceInfo(cardType, deviceSerialNumber, firewareVersion, pcbVersion, seVersion);
            LoggerManager.systemLogger.info("decodeDeviceInfo deviceInfo: {}", deviceInfo);
        }
        return deviceInfo;
    }
}
