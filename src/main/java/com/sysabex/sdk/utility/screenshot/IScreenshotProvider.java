/*
 * Contract to capture a named screenshot at a quality into a chosen folder, reporting through a
 * listener.
 */
package com.sysabex.sdk.utility.screenshot;

public interface IScreenshotProvider {
    void takeScreenshot(String name, int quality);

    void setFolderPath(String folderPath);

    void setListener(IScreenshotListener listener);
}
