package nbcb.cfca.sadk.org.bouncycastle.x509;

/**
 * Thrown if a particular type of X509 store is requested, but is not supported.
 */
public class NoSuchStoreException
    extends Exception
{
    
	/**
	 * Fixed serial version keeps serialized instances compatible; change it only if the class
	 * layout changes.
	 */
	private static final long serialVersionUID = -4062128661092990910L;

	/**
     * Constructor.
     * 
     * @param msg the message for the exception.
     */
    public NoSuchStoreException(String msg)
    {
        super(msg);
    }
}
