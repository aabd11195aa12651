/*
 * Separates the hub's logic from its Android Service, which only forwards lifecycle events through
 * these five methods.
 */
package com.sysabex.common.service;

import android.app.Service;
import android.os.IBinder;

/**
 * What the hub's Android Service hands to its implementation: onCreate calls start, onBind
 * getBinder, onDestroy terminate then destroy, and a time change notifyTimeChanged.
 */
public interface IHubService {
    void start(Service androidService);

    IBinder getBinder();

    void terminate();

    void destroy();

    void notifyTimeChanged();
}
