/*
 * Gives the web-API layer a small queue of requests kept in the database. postRequestData stores a
 * request. getRequest and getHightPriorityRequest read one back as a CachedParameter, and
 * removeRequestById deletes it once it has been handled. Every call goes through one
 * DatabaseBaseWorker built over the shared DatabaseHelper, and release should be the last call
 * made on the processor.
 */
package com.sysabex.service.webapi.caching;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sysabex.service.db.DatabaseHelper;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.db.RequestDAO;
import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.parameters.CachedParameter;
import com.sysabex.service.webapi.parameters.RequestPriority;

public class CacheRequestProcessor {

    private DatabaseHelper mDatabaseHelper = DatabaseHelperFactory.getHelper();
    private DatabaseBaseWorker<RequestDAO> baseWorker = new DatabaseBaseWorker<>(mDatabaseHelper, RequestDAO.class);

    public CacheRequestProcessor() {
    }

    public void postRequestData(AccessTokenRequestParameter params) {
        baseWorker.addRequest(params);
    }

    public CachedParameter getRequest() {
        // The two readers differ only in the priority argument passed to
        // selectFirsOrderedByPriority. When no row is found or an SQL error occurs, this returns
        // null.
        return getCachedParameter(baseWorker.getRequest(true, -1));
    }

    public void removeRequestById(int requestId) {
        baseWorker.removeRequest(requestId);
    }

    public CachedParameter getHightPriorityRequest() {
        return getCachedParameter(baseWorker.getRequest(true, RequestPriority.TOP_LEVEL_PRIORITY));
    }

    private CachedParameter getCachedParameter(CachedRequest request) {
        return (request != null) ? request.getCachedParameter() : null;
    }

    public void release() {
        OpenHelperManager.releaseHelper();
        mDatabaseHelper = null;
    }
}
