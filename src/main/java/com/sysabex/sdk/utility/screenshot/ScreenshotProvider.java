/*
 * Base for screenshot providers. It keeps the listener for subclasses and leaves capture and
 * folder choice to them.
 */
package com.sysabex.sdk.utility.screenshot;

public abstract class ScreenshotProvider implements IScreenshotProvider {

    protected IScreenshotListener mListener;

    @Override
    public abstract void takeScreenshot(String name, int quality);

    @Override
    public abstract void setFolderPath(String folderPath);

    @Override
    public void setListener(IScreenshotListener listener) {
        mListener = listener;
    }
}
