package zero.network.internal.ssl.config;

import org.omg.CORBA.UserException;

/**
 * Exception thrown when a masked password cannot be decoded
 */
public class InvalidPasswordDecodingException extends UserException
{
    private static final long serialVersionUID = -5159453445791067208L;

}
