/*
 * Callback through which a screenshot provider reports where, or whether, a capture was saved.
 */
package com.sysabex.sdk.utility.screenshot;

public interface IScreenshotListener {
    /**
     * Called once a screenshot request ends: with the saved file's path, "" when there was nothing
     * to capture, or null when the file could not be written.
     */
    void onScreenshotSaved(String path);
}
