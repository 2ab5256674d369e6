/*
 * Abstract store backend that is initialised with X509StoreParameters and returns the objects
 * matching a given Selector.
 */
package nbcb.cfca.sadk.org.bouncycastle.x509;

import java.util.Collection;

import nbcb.cfca.sadk.org.bouncycastle.util.Selector;

public abstract class X509StoreSpi
{
    public abstract void         engineInit(X509StoreParameters parameters);

    public abstract Collection engineGetMatches(Selector selector);

}
