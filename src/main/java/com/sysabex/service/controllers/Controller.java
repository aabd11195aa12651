/*
 * Base class for screens that inflate a layout into a parent ViewGroup and fill it in initViews,
 * which onResume and orientation changes call again. Static fields shared by every controller hold
 * the current controller, a separate post controller, a wait state and a navigation stack.
 * navigate pushes onto that stack. onBackPressed pops from it and either re-shows the new top
 * through ControllerFactory.updatePage or hides the page when nothing is left. Work that touches
 * the page or dialogs from these helpers is posted to the service's handler.
 */
package com.sysabex.service.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysabex.service.ISysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.views.UtHeader;
import com.sysabex.service.webapi.NetworkStateChecker;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.Response;

import java.util.ArrayList;
import java.util.List;

public abstract class Controller implements View.OnClickListener {
    /**
     * Shared by all controllers. navigate appends to it, onBackPressed removes the calling
     * instance, and hidePage and clearNavigationStack empty it.
     */
    private static List<Controller> sNavigationStack = new ArrayList<>();
    protected final String TAG = getClass().getSimpleName();
    protected Storage mStorage;
    protected ViewGroup mParent;
    protected UtHeader mHeader;
    private static Controller sCurrentController;
    private static Controller sCurrentPostController;
    private static WaitFor sWaitFor = WaitFor.Nothing;
    private boolean mIsEnabled = true;
    private int mOrientation;

    public static WaitFor waitFor() {
        return sWaitFor;
    }

    public static void setWaitFor(WaitFor waitFor) {
        sWaitFor = waitFor;
    }

    public Handler handler() {
        return UberService.instance().getHandler();
    }

    /**
     * A controller becomes current as soon as it is built, before display runs. mStorage is always
     * null at this point, because no subclass code has run yet, so storage is always looked up by
     * the service's app id.
     */
    public Controller() {
        Log.i("Controller", "Start controller " + getClass().getSimpleName());
        sCurrentController = this;
        // Starting at 0 means the first onOrientationChanged call with a non-zero value redraws
        // the page.
        mOrientation = 0;

        if (mStorage == null) {
            mStorage = StorageManager.getInstance().getStorage(getUberService().getAppInfo().getAppId());
        }
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public static Controller getCurrent() {
        return sCurrentController;
    }

    public static void clearCurrentController() {
        sCurrentController = null;
    }

    public static void setCurrentPostController(Controller controller) {
        sCurrentPostController = controller;
    }

    public static Controller getCurrentPostController() {
        return sCurrentPostController;
    }

    public static void clearCurrentPostController() {
        sCurrentPostController = null;
    }

    public static List<Controller> getNavigationStack() {
        return sNavigationStack;
    }

    abstract protected int getLayoutId();

    public abstract void initViews();

    public void onResume() {
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            onBackPressed();
        } else if (id == R.id.user_img && !(this instanceof UserController)) {
            openUserPage();
        }
    }

    protected void closeAll() {
        // The whole body runs later on the handler. An open menu is closed before the page is
        // hidden. The stack is cleared with false, so the current controller stays set.
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (UberService.instance().getUberView().isMenuOpened()) {
                    UberService.instance().getUberView().showForGetWindowFocus();
                    UberService.instance().getUberView().hideMenu();
                }

                if (UberService.instance().getUberView().isUTPageVisible()) {
                    Controller.clearNavigationStack(false);
                    UberService.instance().hideUtPage();
                }
            }
        });
    }

    protected Context getContext() {
        Context context = null;

        if (mParent != null) {
            context = mParent.getContext();
        }

        return context;
    }

    protected Resources getResources() {
        Resources resources = null;

        if (mParent != null) {
            resources = mParent.getContext().getResources();
        }

        return resources;
    }

    /**
     * Before display has set mParent, this returns an empty string, and getContext and
     * getResources return null.
     */
    protected String getResourceString(int resourceId) {
        String resource = "";

        if (mParent != null) {
            resource = mParent.getContext().getResources().getString(resourceId);
        }

        return resource;
    }

    /**
     * Matches the exact class only, so a subclass of clazz is not found. The scan runs from the
     * bottom of the stack, so the oldest match wins, and null means no match. The cast to T is
     * unchecked.
     */
    protected <T extends Controller> T getControllerByType(Class clazz) {
        T res = null;

        for (Controller controller : sNavigationStack) {
            if (controller.getClass().equals(clazz)) {
                res = (T) controller;
                break;
            }
        }

        return res;
    }

    protected void showProgress() {
        DialogUtils.showProgress();
    }

    protected void hideProgress() {
        DialogUtils.hideProgress();
    }

    protected void hidePage() {
        sNavigationStack.clear();
        UberService.instance().hideUtPage();
    }

    public void navigate() {
        // Lock, Start and User pages never enter the stack, so back navigation skips them.
        if (!(this instanceof LockController) && !(this instanceof StartController) && !(this instanceof UserController)) {
            sNavigationStack.add(this);
        }
    }

    /**
     * Only a real change redraws. For example, mOrientation 0 and a call with 1 re-inflate and run
     * initViews, and a second call with 1 does nothing. display ignores a null parent, and
     * initViews runs only once the controller has been displayed.
     */
    public void onOrientationChanged(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            display(mParent);
            if (mParent != null) {
                initViews();
            }
        }
    }

    public void display(ViewGroup parent) {
        if (parent != null) {
            sCurrentController = this;
            mParent = parent;
            // Old views are removed first so that inflating does not stack a second copy of a
            // layout in the same parent.
            mParent.removeAllViews();
            LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent);

            mHeader = (UtHeader) mParent.findViewById(R.id.header);

            if (mHeader != null) {
                // Index 2 of getCompoundDrawables is the right-hand drawable of the header's
                // read_more text, and it is tinted white.
                Drawable[] drawables = ((TextView) mHeader.findViewById(R.id.read_more)).getCompoundDrawables();
                if (drawables != null && drawables.length >= 2) {
                    Drawable compoundDrawable = drawables[2];
                    setDrawableTintColor(compoundDrawable, getResources().getColor(android.R.color.white));
                }
                // Header clicks come back to onClick, which handles the back button and the user
                // image.
                mHeader.setClickListener(this);
            }
        }
    }

    /**
     * The flag decides whether the current controller is also dropped. closeAll passes false and
     * keeps it.
     */
    public static void clearNavigationStack(boolean clearCurrentController) {
        if (sNavigationStack != null && sNavigationStack.size() > 0) {
            sNavigationStack.clear();
        }

        if (clearCurrentController) {
            sCurrentController = null;
        }
    }

    protected void processError(final Response response, final Runnable okClick) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown only when the device is offline and the response carries
                // RESTClient's internet error code. Any other error shows nothing here. okClick is
                // passed to the dialog next to the OK label.
                if (!NetworkStateChecker.getInstance().isNetworkConnected()
                        && response.getResponseCode() == RESTClient.INTERNET_ERROR_CODE) {
                    DialogUtils.showAlertDialog(getResourceString(R.string.error_connection_title),
                            getResourceString(R.string.error_connection_message),
                            getResourceString(R.string.ok), null, okClick, null, false);
                }
            }
        });
    }

    @Override
    public void finalize() {
        mParent = null;
    }

    public void onBackPressed() {
        // remove drops only the first occurrence of this controller. For example, with a stack of
        // A then B, back on B leaves A, which becomes current and is shown again.
        sNavigationStack.remove(this);

        if (sNavigationStack.size() > 0) {
            sCurrentController = sNavigationStack.get(sNavigationStack.size() - 1);
            ControllerFactory.updatePage(sCurrentController);
        } else {
            // An empty stack leaves no controller to show, so the current one is cleared and the
            // page is hidden.
            sCurrentController = null;
            UberService.instance().hideUtPage();
        }
    }
    
    private void openUserPage() {
        ControllerFactory.startPage(ControllerFactory.USER, null);
    }

    protected void showAlert(String msg) {
        DialogUtils.showAlertDialog(msg, getResources().getString(R.string.ok), null);
    }

    protected ISysabexService getUberService() {
        return UberService.instance();
    }

    protected void setDrawableTintColor(Drawable drawable, int color) {
        // From API 21 the drawable is tinted directly. Older versions tint through the
        // DrawableCompat wrapper.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(color);
        } else {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
        }
    }
}
