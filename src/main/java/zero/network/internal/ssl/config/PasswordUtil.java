package zero.network.internal.ssl.config;

/**
 * Placeholder password utilities: masking returns a fixed string and
 * decoding returns the input unchanged.
 */
public class PasswordUtil
{
    /**
     * Decode a masked password.
     * @param maskedPassword String to decode.
     * @return The given string, unchanged
     * @throws InvalidPasswordDecodingException declared for callers; not thrown here
     */
    public static String decode(String maskedPassword) throws InvalidPasswordDecodingException
    {
        return maskedPassword;
    }

    /**
     * Mask a given password
     * 
     * @param plainPassword String 
     * @return A fixed mask string, independent of the input.
     */
    public static String mask(String plainPassword)
    {
        return "***********";
    }
    
}
