package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CardServiceException.
 */
public class CardServiceException
    extends Exception
{
    public CardServiceException(String message)
    {
        super(message);
    }
}
