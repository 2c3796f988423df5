package com.tangosol.coherence.servlet;

/**
 * The base of a configuration that the session management layer reads; no member of it is called.
 */
interface ValidatingConfiguration
    {
    }
