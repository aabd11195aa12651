/*
 * Four states: screenshot, video recording start or stop, or nothing.
 */
package com.sysabex.service.controllers;

public enum WaitFor{
    ScreenShot,
    StartVideoRecord,
    StopVideoRecord,
    Nothing
}
