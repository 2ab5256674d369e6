package nbcb.cfca.sadk.org.bouncycastle.x509.util;

import java.util.Collection;

/**
 * Base interface for stream parsers.
 */
public interface StreamParser
{
    /**
     * Read a single object from the stream parser. If null is returned then
     * the parser has reached the end of the stream.
     * 
     * @return an object read from the stream
     * @exception StreamParsingException if the object cannot be read correctly
     *            or encoded data is invalid.
     */
    public Object read()
        throws StreamParsingException;

    /**
     * Read all available objects from the stream parser.
     * 
     * @return a collection of objects read from the stream.
     * @exception StreamParsingException if the object cannot be read correctly
     *            or encoded data is invalid.
     */
    public Collection readAll()
        throws StreamParsingException;
}
