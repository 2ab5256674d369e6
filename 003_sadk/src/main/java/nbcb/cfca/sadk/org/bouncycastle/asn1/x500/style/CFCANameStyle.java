/*
 * Adds nothing to BCStyle. INSTANCE is a shared singleton, and the protected constructor leaves
 * room for subclasses.
 */
package nbcb.cfca.sadk.org.bouncycastle.asn1.x500.style;

import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;

/**
 * 证书名称样式: 属性名称与字符串形式同BCStyle.
 */
public class CFCANameStyle extends BCStyle {

    public static final X500NameStyle INSTANCE = new CFCANameStyle();

    protected CFCANameStyle() {
        super();
    }
}
