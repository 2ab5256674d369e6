/*
 * Abstract, cloneable checker contract. Subclasses validate an attribute certificate against its
 * certificate path and the holder's path, report the extensions they support, and signal failure
 * with CertPathValidatorException.
 */
package nbcb.cfca.sadk.org.bouncycastle.x509;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;
import java.util.Set;

public abstract class PKIXAttrCertChecker implements Cloneable
{
    public abstract void check(X509AttributeCertificate attrCert, CertPath certPath, CertPath holderCertPath, Collection unresolvedCritExts)
        throws CertPathValidatorException;

    public abstract Set getSupportedExtensions();

    public abstract Object clone();
}
