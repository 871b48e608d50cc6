package opencard.core.util;

/**
 * Stand-in for the OpenCard Framework's OpenCardPropertyLoadingException: a setting of the
 * library could not be read.
 */
public class OpenCardPropertyLoadingException
    extends Exception
{
    public OpenCardPropertyLoadingException(String message)
    {
        super(message);
    }
}
