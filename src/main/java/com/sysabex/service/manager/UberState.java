package com.sysabex.service.manager;

/**
 * Overlay state kept per tested app by UberButtonManager.
 */
public class UberState
{
}
