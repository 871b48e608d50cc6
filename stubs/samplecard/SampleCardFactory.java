package samplecard;

import com.sun.opencard.utils.OCFUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

/**
 * A sample card vendor's plug-in, standing in for a real one: the factory of the card service
 * SampleCard. It knows a card whose ATR is listed (in hex, separated by spaces) in the server
 * setting ocf.server.SampleCard.ATR, read at each call.
 */
public class SampleCardFactory
    extends CardServiceFactory
{
    public Enumeration cardServiceClasses(CardID cardID)
    {
        Vector classes = new Vector();
        classes.addElement(SampleCard.class);
        return classes.elements();
    }

    public String getName()
    {
        return "SampleCard";
    }

    public boolean knows(CardID cardID)
    {
        try
        {
            String atrs = OCFUtils.getProperty("ocf.server." + getName() + ".ATR", "");
            return Arrays.asList(atrs.toUpperCase().split("\\s+")).contains(cardID.toString());
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
