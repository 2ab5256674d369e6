/*
 * Exposes a card key's native handle and its default Z bytes.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

public interface CardKey {

	public byte[] getDefaultZ();

	public long getKeyHandle();
}
