package com.sun.opencard.opt.security;

import opencard.opt.security.PrivateKeyRef;

/**
 * a private key named by its alias.
 */
public class PrivateKeyAlias
    implements PrivateKeyRef
{
    private String _alias;

    public PrivateKeyAlias(String alias)
    {
        _alias = alias;
    }
}
