package opencard.opt.security;

/**
 * Stand-in for the OpenCard Framework's PrivateKeyRef: a reference to a private key on a card.
 */
public interface PrivateKeyRef
{
}
