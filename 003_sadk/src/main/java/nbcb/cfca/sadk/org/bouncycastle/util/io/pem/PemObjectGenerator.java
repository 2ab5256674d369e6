package nbcb.cfca.sadk.org.bouncycastle.util.io.pem;

/**
 * Base interface for generators of PemObjects.
 */
public interface PemObjectGenerator
{
    /**
     * Generate a PemObject representing some kind of object.
     *
     * @return a PemObject representing the object.
     * @throws PemGenerationException on error condition.
     */
    public PemObject generate()
        throws PemGenerationException;
}
