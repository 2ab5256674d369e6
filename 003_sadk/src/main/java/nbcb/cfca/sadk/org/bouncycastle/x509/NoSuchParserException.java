package nbcb.cfca.sadk.org.bouncycastle.x509;

/**
 * Thrown if a particular type of ASN.1 parser is requested, but is not supported.
 */
public class NoSuchParserException
    extends Exception
{
	
    /**
     * Fixed serial version keeps serialized instances compatible; change it only if the class
     * layout changes.
     */
    private static final long serialVersionUID = 3133133518365755992L;

    /**
     * Constructor.
     * 
     * @param msg the message for the exception.
     */
    public NoSuchParserException(String msg)
    {
        super(msg);
    }
}
