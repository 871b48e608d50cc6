package samplecard;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;

/**
 * The sample plug-in's calls, in the form OCFDispatcher.dispatchCardService calls them: the
 * card service, the PIN the card handle keeps, then the client's parameters.
 */
public class INT_SampleCard
{
    private static String wrongPin()
    {
        return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, "wrong PIN").getReturnValues();
    }

    public String validateAndUnlock(CardService service, String pin, String newPin)
        throws CardTerminalException
    {
        if (!((SampleCard) service).line(1).equals(newPin))
            return wrongPin();
        return new OCFReturnValues(OCFConstants.OCF_SUCCESS, null).getReturnValues();
    }

    /**
     * Reads the card's data with the PIN kept by validateAndUnlock
     */
    public String readData(CardService service, String pin)
        throws CardTerminalException
    {
        if (!((SampleCard) service).line(1).equals(pin))
            return wrongPin();
        return new OCFReturnValues(OCFConstants.OCF_SUCCESS, ((SampleCard) service).line(2)).getReturnValues();
    }

    /**
     * Any uid may use a card nobody unlocked; an unlocked card, only the uid that unlocked it
     */
    public Boolean authorize(CardService service, String cardUid, String callerUid, String method)
    {
        return cardUid.equals("0") || cardUid.equals(callerUid);
    }
}
