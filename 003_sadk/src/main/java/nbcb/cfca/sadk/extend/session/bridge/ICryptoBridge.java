/*
 * Combines all bridge parts and constants; the four identical idleTest declarations merge into one
 * method.
 */
package nbcb.cfca.sadk.extend.session.bridge;

public interface ICryptoBridge extends CryptoConstant,
        ICryptoBridgeCommon, ICryptoBridgePartRSA, ICryptoBridgePartSM2, ICryptoBridgePartECC{
}
