/*
 * Declares device-wide calls: a DeviceInfo array, a single device info string, and an idle check.
 */
package nbcb.cfca.sadk.extend.session.bridge;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;

public interface ICryptoBridgeCommon {


    DeviceInfo[] getDeviceInfos() throws CryptoException;

    String getDeviceInfo() throws CryptoException;

    boolean idleTest() throws CryptoException;

}
