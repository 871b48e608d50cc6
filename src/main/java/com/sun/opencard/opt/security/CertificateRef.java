package com.sun.opencard.opt.security;

/**
 * a reference to a certificate, as a card service method takes it.
 */
public interface CertificateRef
{
}
