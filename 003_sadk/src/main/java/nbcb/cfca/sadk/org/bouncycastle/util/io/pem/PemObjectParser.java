package nbcb.cfca.sadk.org.bouncycastle.util.io.pem;

import java.io.IOException;

/**
 * Base interface for parsers of PemObjects.
 */
public interface PemObjectParser
{
    /**
     * Parse a PemObject generating some kind of object.
     * 
     * @param obj the PemObject to parse
     * @return a parsed version of the PemObject.
     * @throws IOException if an exception occurs during parsing.
     */
    public Object parseObject(PemObject obj)
        throws IOException;
}
