package com.sysabex.service.webapi.components;

/**
 * The interface of Response payload.
 */
public interface IPayload {
}
