/*
 * Abstract stream parser backend. engineInit supplies the InputStream, engineRead returns one
 * object and engineReadAll a collection, and both report bad data with StreamParsingException.
 */
package nbcb.cfca.sadk.org.bouncycastle.x509;

import java.io.InputStream;
import java.util.Collection;

import nbcb.cfca.sadk.org.bouncycastle.x509.util.StreamParsingException;

public abstract class X509StreamParserSpi
{
    public abstract void engineInit(InputStream in);
    
    public abstract Object engineRead()
        throws StreamParsingException;

    public abstract Collection engineReadAll()
        throws StreamParsingException;
}
