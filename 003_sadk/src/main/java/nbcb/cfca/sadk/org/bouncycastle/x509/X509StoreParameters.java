/*
 * Empty marker interface used as the parameter type of X509StoreSpi.engineInit.
 */
package nbcb.cfca.sadk.org.bouncycastle.x509;

public interface X509StoreParameters
{
}
