package opencard.core.terminal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for a card reader of the OpenCard Framework. Its card is a file written by the
 * user: the ATR in hex on the first line, then what a card service keeps on the card.
 * Its settings (name, filterKey, uid, cardFile) are its features.
 */
public class CardTerminal
{
    private Properties features = new Properties();

    public CardTerminal(String name, String filterKey, long uid, String cardFile)
    {
        features.setProperty("name", name);
        features.setProperty("filterKey", filterKey);
        features.setProperty("uid", Long.toString(uid));
        features.setProperty("cardFile", cardFile);
    }

    public Properties features()
    {
        return features;
    }

    public String getFilterKey()
    {
        return features.getProperty("filterKey");
    }

    public String getName()
    {
        return features.getProperty("name");
    }

    /**
     * Only the uid the reader is set up for may use it
     */
    public boolean isClientAuthorized(long uid)
    {
        return features.getProperty("uid").equals(Long.toString(uid));
    }

    public boolean isCardPresent()
    {
        return new File(features.getProperty("cardFile")).exists();
    }

    /**
     * Returns the lines of the card file, or null when there is no card
     */
    public List<String> readCard()
        throws CardTerminalException
    {
        try
        {
            return isCardPresent() ? Files.readAllLines(new File(features.getProperty("cardFile")).toPath()) : null;
        }
        catch (IOException ex)
        {
            throw new CardTerminalException(getName() + ": " + ex);
        }
    }
}
