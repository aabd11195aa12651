/*
 * Adapts IWebListener to a callback that also receives this listener and the stored CachedRequest,
 * so a handler can tell which queued request a Response belongs to.
 */
package com.sysabex.service.webapi.caching;

import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;

class CacheWebListener implements IWebListener {

    public interface IListener {
        void onResponse(CacheWebListener listener, CachedRequest request, Response resp);
    }

    private CachedRequest mRequest;
    private IListener mListener;

    public CacheWebListener(CachedRequest request, IListener listener) {
        mRequest = request;
        mListener = listener;
    }

    @Override
    public void onResponse(Response resp) throws Exception {
        // After setListener(null), responses are dropped without any call.
        if (mListener != null) {
            mListener.onResponse(this, mRequest, resp);
        }
    }

    /**
     * The listener held when onResponse runs is the one that gets called.
     */
    public void setListener(IListener value) {
        mListener = value;
    }
}
