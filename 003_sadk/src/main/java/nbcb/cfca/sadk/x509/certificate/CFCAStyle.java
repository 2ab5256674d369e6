/*
 * Final name style that adds nothing to its parent; its protected constructor is reachable only
 * inside this package.
 */
package nbcb.cfca.sadk.x509.certificate;

import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.style.CFCANameStyle;

/**
 * 
 * 自定义证书名称样式
 * 
 *
 */
public final class CFCAStyle extends CFCANameStyle {
	/**
	 * 自定义证书名称样式
	 */

	protected CFCAStyle() {
		super();
	}
}
