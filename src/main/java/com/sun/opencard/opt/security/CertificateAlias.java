package com.sun.opencard.opt.security;

/**
 * a certificate named by its alias.
 */
public class CertificateAlias
    implements CertificateRef
{
    private String _alias;

    public CertificateAlias(String alias)
    {
        _alias = alias;
    }
}
