/*
 * Lists the card login levels, from not logged in to super administrator. Each level carries a
 * fixed status byte in the public status field.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

public enum C200RSACardLoginStat {

    /**
     * 尚未登录
     *
     * */
    NOT_LOGIN ( (byte) 0x00),

    /**
     * 操作员初始化
     * */
    OPERATOR_INIT  ( (byte) 0x10),

    /**
     * 操作员
     * */
    OPERATOR ( (byte) 0x15),

    /**
     * 管理员
     * */
    ADMIN ( (byte) 0x20),

    /**
     * 超级管理员
     * */
    SUPER_ADMIN ( (byte) 0x40);

    public final byte status;

    C200RSACardLoginStat(byte status) {
        this.status = status;
    }
}
