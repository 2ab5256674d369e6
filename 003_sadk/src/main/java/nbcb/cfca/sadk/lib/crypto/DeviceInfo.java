/*
 * Immutable record of one device's card type, serial number, firewareVersion, PCB version and
 * security-chip version. Nothing is validated and there are no getters, so toString is the only
 * way the values leave the object; absent versions print as "null".
 */
package nbcb.cfca.sadk.lib.crypto;

/**
 * 密码设备信息: 卡类型、序列号、固件版本, 以及可能缺少的PCB与安全芯片版本。
 */
public final class DeviceInfo {

    private final int cardType;

    private final String deviceSerialNumber;

    private final String firewareVersion;

    private final String pcbVersion;

    private final String seVersion;

    /**
     * Arguments are stored exactly as given; pcbVersion and seVersion may be null.
     */
    public DeviceInfo(int cardType, String deviceSerialNumber, String firewareVersion, String pcbVersion,
            String seVersion) {
        this.cardType = cardType;
        this.deviceSerialNumber = deviceSerialNumber;
        this.firewareVersion = firewareVersion;
        this.pcbVersion = pcbVersion;
        this.seVersion = seVersion;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceInfo [cardType=").append(cardType);
        builder.append(", deviceSerialNumber=").append(deviceSerialNumber);
        builder.append(", firewareVersion=").append(firewareVersion);
        builder.append(", pcbVersion=").append(pcbVersion);
        builder.append(", seVersion=").append(seVersion);
        builder.append("]");
        return builder.toString();
    }
}
