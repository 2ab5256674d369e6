/*
 * An IOException subtype that carries only a message and adds no state of its own.
 */
package nbcb.cfca.sadk.org.bouncycastle.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{

	private static final long serialVersionUID = -3966857797408228144L;

	public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
