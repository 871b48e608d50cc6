package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CardService: a service working on the card that
 * SmartCard.getCardService gives it.
 */
public class CardService
{
    private SmartCard card;

    void setCard(SmartCard card)
    {
        this.card = card;
    }

    public SmartCard getCard()
    {
        return card;
    }
}
