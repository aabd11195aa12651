/*
 * Static factory that wraps a touched view in a ViewActionReader. It is the only way to get one
 * outside this package, since that constructor is package-private.
 */
package com.sysabex.sdk.actions;

import android.view.View;

public final class UTViewFactory {

    private UTViewFactory() {
    }

    /**
     * The reader for a touched view; null when the view is not reported.
     */
    public static ViewActionReader getViewReader(View view) {
        if (view == null) {
            return null;
        }
        return new ViewActionReader(view);
    }
}
