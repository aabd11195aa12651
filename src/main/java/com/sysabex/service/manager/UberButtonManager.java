/*
 * Holds one process-wide manager that keeps an UberView and an UberState for each app id, creating
 * each state the first time its app id is asked for so that later calls share it.
 */
package com.sysabex.service.manager;

import com.sysabex.service.views.UberView;

import java.util.HashMap;
import java.util.Map;

public class UberButtonManager
{
    //static fields
    private static volatile UberButtonManager instance;
    //instance fields
    private UberView mUberView;
    private Map<String, UberState> uberStateMap = new HashMap<>();

    //constructors
    private UberButtonManager()
    {
    }

    public static UberButtonManager getInstance()
    {
        // Double-checked locking: the volatile field lets threads skip the lock once an instance
        // is published, and the second check inside the lock stops two threads from both
        // constructing one.
        if (instance == null)
        {
            synchronized (UberButtonManager.class)
            {
                if (instance == null)
                {
                    instance = new UberButtonManager();
                }
            }
        }
        return instance;
    }

    public void initialize(UberView uberView)
    {
        mUberView = uberView;
    }

    public UberState getUberState(String appId)
    {
        UberState uberState = null;
        if (uberStateMap != null)
        {
            uberState = uberStateMap.get(appId);
            if (uberState == null)
            {
                uberState = new UberState();
                uberStateMap.put(appId, uberState);
            }
        }
        return uberState;
    }
}
