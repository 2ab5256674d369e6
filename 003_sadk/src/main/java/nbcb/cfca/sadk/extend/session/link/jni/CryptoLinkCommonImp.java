/*
 * Wraps the native SDF binding so that each device, session and status call follows one pattern:
 * log the start, check the arguments, call the native method, turn any Throwable into a
 * CryptoException, then log the elapsed time. The elapsed time goes to the timeout logger as a
 * warning when it is above warningTimeThreshold, and to the system logger otherwise. Handles from
 * openDevice and openSession pass through checkHandle, which rejects zero. openSession takes a
 * device handle from openDevice, and the status, info and idle calls take the session handle.
 * Non-zero result codes from native calls are returned to the caller, not thrown, so callers must
 * check them.
 */
package nbcb.cfca.sadk.extend.session.link.jni;

import cryptokit.jni.JNISDF;

import java.io.File;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.link.ICryptoLinkCommon;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Package-private and final. All of its state is fixed in the constructor, so one instance can
 * serve every call without further setup.
 */
final class CryptoLinkCommonImp implements ICryptoLinkCommon {
    /**
     * The one native binding every method delegates to. getJnisdf hands the same instance to other
     * classes in this package.
     */
    private final JNISDF jnisdf;
    /**
     * Milliseconds, compared against the difference of two System.currentTimeMillis readings. The
     * test is strictly greater: with a threshold of 500, a 500 ms call logs at info and a 501 ms
     * call logs a warning.
     */
    private final long warningTimeThreshold;                //cost time threshold
    /**
     * When false, idleTest never reaches the native side and reports 0.
     */
    private final boolean supportIdleTest;

    CryptoLinkCommonImp(JNISDF jnisdf, long warningTimeThreshold, boolean supportIdleTest) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
        this.supportIdleTest = supportIdleTest;
    }

    /**
     * Returns the same binding this wrapper calls, not a new one.
     */
    JNISDF getJnisdf() {
        return jnisdf;
    }


    // --------------------------------------------------------
    // implements ICryptoLinkCommon
    // --------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void loadSDFLib(String sdfLibPath) throws CryptoException {
        // The clock starts before argument checks, so the measured time includes the file checks
        // as well as the native load.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib Running: sdfLibPath={}", sdfLibPath);
        // The checks run in order: null, then existence, then regular file. Each failure is logged
        // and thrown before the native side is touched. A directory path passes the existence
        // check but fails the isFile check.
        if (sdfLibPath == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
            throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
        }
        File p11File = new File(sdfLibPath);
        if (!p11File.exists()) {
            String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + p11File.getAbsolutePath() + " is not exists!";
            LoggerManager.exceptionLogger.error(warning);
            throw new CryptoException(warning);
        }
        if (!p11File.isFile()) {
            String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + p11File.getAbsolutePath() + " is not file!";
            LoggerManager.exceptionLogger.error(warning);
            throw new CryptoException(warning);
        }
        // Catching Throwable means Errors as well as exceptions from the native load are wrapped
        // in CryptoException, with the original kept as the cause.
        try {
            jnisdf.loadSDFLib(sdfLibPath);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed", e);
            throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        // The same timing branch recurs in every method: only the logger and level change with the
        // threshold, never the result.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR loadSDFLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib accomplished, costTime={}", costTime);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void unloadLib() throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib Running");
        try {
            // There are no argument checks or result code here. Any failure surfaces only as a
            // thrown CryptoException.
            jnisdf.unloadLib();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR unloadLib failed", e);
            throw new CryptoException("CryptoNativeImpMGR unloadLib failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR unloadLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib accomplished, costTime={}", costTime);
        }
    }

    /**
     * {@inheritDoc}
     */
    public long openDevice() throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice Running");
        long deviceHandle;
        try {
            // Any value is accepted here. The zero check happens after logging, so a zero handle
            // is still written to the log in hex before it is rejected.
            deviceHandle = jnisdf.openDevice();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openDevice failed", e);
            throw new CryptoException("CryptoNativeImpMGR openDevice failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openDevice finished, costTime={},deviceHandle={}",
                    costTime, NumberHelper.hex(deviceHandle));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice accomplished, costTime={},deviceHandle={}",
                    costTime, NumberHelper.hex(deviceHandle));
        }
        // Returns the handle unchanged if it is non-zero, and otherwise throws. A caller never
        // receives a zero device handle.
        return checkHandle("deviceHandle", deviceHandle);
    }

    /**
     * {@inheritDoc}
     */
    public int closeDevice(long deviceHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
        int returnResult;
        try {
            // checkHandle runs inside the try. For a zero handle, its CryptoException is caught by
            // the Throwable clause and rethrown as "closeDevice failed", with the checkHandle
            // exception as the cause. The error is logged twice, once by checkHandle and once
            // here.
            returnResult = jnisdf.closeDevice(checkHandle("deviceHandle", deviceHandle));
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeDevice failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
            throw new CryptoException("CryptoNativeImpMGR closeDevice failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeDevice finished, costTime={},deviceHandle={},returnResult={}", costTime, NumberHelper.hex(deviceHandle), returnResult);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice accomplished, costTime={},deviceHandle={},returnResult={}", costTime, NumberHelper.hex(deviceHandle), returnResult);
        }
        return returnResult;
    }

    /**
     * {@inheritDoc}
     */
    public long openSession(long deviceHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
        long sessionHandle;
        try {
            // deviceHandle is passed to the native side as given. Only the returned session handle
            // is checked, at the end.
            sessionHandle = jnisdf.openSession(deviceHandle);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openSession failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
            throw new CryptoException("CryptoNativeImpMGR openSession failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openSession finished, costTime={},deviceHandle={},sessionHandle={}",
                    costTime, NumberHelper.hex(deviceHandle), sessionHandle);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession accomplished, costTime={},deviceHandle={},sessionHandle={}",
                    costTime, NumberHelper.hex(deviceHandle), sessionHandle);
        }
        // As with openDevice, a zero session handle is logged first and then rejected, so callers
        // only ever hold non-zero session handles.
        return checkHandle("sessionHandle", sessionHandle);
    }

    /**
     * {@inheritDoc}
     */
    public int closeSession(long sessionHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        int returnResult;
        try {
            // No zero check is made on the incoming handle. The native result code is returned as
            // is and logged in hex.
            returnResult = jnisdf.closeSession(sessionHandle);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeSession failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR closeSession failed", e);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeSession finished, costTime={},sessionHandle={},returnResult={}", costTime, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession accomplished, costTime={},sessionHandle={},returnResult={}", costTime, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        return returnResult;
    }

    /**
     * {@inheritDoc}
     */
    public int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // At least one byte is required because pucStatus[0] is read for logging after the native
        // call. A null or empty array is rejected before the native side is reached.
        if (pucStatus == null || pucStatus.length < 1) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
            throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.getLoginStatus(sessionHandle, pucStatus);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed", e);
        }

        // 返回失败时只记录日志，仍返回结果码
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }

        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        // The logged pucStatus[0] is whatever the buffer holds after the call. If the native call
        // failed, this may be the caller's original byte.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getLoginStatus finished," +
                            "sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, pucStatus[0]);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus accomplished," +
                            "sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, pucStatus[0]);
        }
        return returnResult;
    }


    /**
     * {@inheritDoc}
     */
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // The 21-byte minimum matches the size given for this buffer in the interface. Larger
        // arrays are accepted.
        if (deviceInfo == null || deviceInfo.length < 21) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
            throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.getDeviceInfo(sessionHandle, deviceInfo);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed", e);
        }

        // 返回失败时只记录日志，仍返回结果码
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }

        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        // The whole buffer is converted to a string for the log, including any bytes past the 21
        // the device fills, and regardless of the result code.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getDeviceInfo finished," +
                            "sessionHandle={},returnResult={},costTime={}, deviceInfo={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(deviceInfo));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo accomplished, " +
                            "sessionHandle={},returnResult={},costTime={}, deviceInfo={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(deviceInfo));
        }
        return returnResult;
    }


    /**
     * {@inheritDoc}
     */
    public int idleTest(long sessionHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        // Here, unlike the other session methods, the handle is logged in decimal.
        LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest Running: sessionHandle={}", sessionHandle);
        // Starting at 0 is what makes the unsupported case report success: the value is only
        // overwritten when supportIdleTest is true.
        int returnResult = 0;
        try {
            // 不支持空闲测试时直接返回0
            if (supportIdleTest) {
                returnResult = jnisdf.idleTest(sessionHandle);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={}", sessionHandle, e);
            throw new CryptoException("CryptoNativeImpMGR idleTest failed", e);
        }
        // This runs for both the supported and unsupported paths, but can only be non-zero when
        // the native test actually ran.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={},returnResult={}", sessionHandle, returnResult);
        }
        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR idleTest finished," +
                    "sessionHandle={},returnResult={},costTime={}", sessionHandle, returnResult, costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest accomplished, " +
                    "sessionHandle={},returnResult={},costTime={}", sessionHandle, returnResult, costTime);
        }
        return returnResult;
    }


    /**
     * Only zero is treated as invalid; negative or other non-zero values pass. The handle is
     * returned so the check can wrap a value inline, as in the return statements and the
     * closeDevice call.
     */
    long checkHandle(String handleName, long handle) throws CryptoException {
        if (handle == 0) {
            LoggerManager.exceptionLogger.error("checkHandle failed with invalid {}={}", handleName, handle);
            // The message names the handle through handleName, for example "invalid
            // sessionHandle=0".
            throw new CryptoException(String.format("invalid %s=%d", handleName, handle));
        }
        return handle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSNAndHwVersion(Long sessionHandle,  byte[] devicesInfoOutput) throws CryptoException {
        // The session handle is a boxed Long here, unlike the primitive long in the other methods.
        // It is passed on to the logging helper and the native call as received.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR getSNAndHwVersion Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // This buffer must hold at least 1024 bytes, far more than the 21 needed by getDeviceInfo.
        // The error text refers to the parameter as deviceInfo.
        if (devicesInfoOutput == null || devicesInfoOutput.length < 1024) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed: param deviceInfo is null/invalid");
            throw new CryptoException("CryptoNativeImpMGR getSNAndHwVersion failed: param deviceInfo is null/invalid");
        }

        int returnResult;
        try {
            // The native call fills devicesInfoOutput in place. The return value is only the
            // result code, which the checks below log but do not act on.
            returnResult = jnisdf.getSNAndHwVersion(sessionHandle, devicesInfoOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR getSNAndHwVersion failed", e);
        }

        // 返回失败时只记录日志，仍返回结果码
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }

        // 记录接口耗时信息
        long costTime = (System.currentTimeMillis() - strTime);
        // As in getDeviceInfo, the full 1024-or-more-byte buffer is converted to a string for the
        // log, so long logs are expected here.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getSNAndHwVersion finished," +
                            "sessionHandle={},returnResult={},costTime={}, deviceInfo={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(devicesInfoOutput));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getSNAndHwVersion accomplished, " +
                            "sessionHandle={},returnResult={},costTime={}, deviceInfo={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(devicesInfoOutput));
        }
        return returnResult;
    }

}
