/*
 * Performs the stored-request operations over the RequestDAO of the given DatabaseHelper: insert
 * (with an update tried first for POST_LOGS requests), delete by id, and select by priority. SQL
 * failures are printed and turned into neutral results, 0 or null, instead of being thrown.
 * Callers must therefore treat those values as failure.
 */
package com.sysabex.service.webapi.caching;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.sysabex.service.db.DatabaseHelper;
import com.sysabex.service.db.RequestDAO;
import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.parameters.ApiMethod;

import java.sql.SQLException;

public class DatabaseBaseWorker<T extends BaseDaoImpl<CachedRequest, Integer>> {

    protected boolean mIsSending;
    protected DatabaseHelper mDatabaseHelper;

    public DatabaseBaseWorker(DatabaseHelper helper, Class<T> dao) {
        mDatabaseHelper = helper;
    }

    public synchronized boolean isSending() {
        return mIsSending;
    }

    public int addRequest(AccessTokenRequestParameter params) {
        int id = 0;
        try {
            CachedRequest request = new CachedRequest(
                params.getSessionKey(),
                params.getMethod(),
                params.getData(),
                params.getPriority(),
                params.getActionId()
            );
            // For POST_LOGS the DAO may update an existing row instead of inserting. A positive id
            // from it skips the insert, and params then keeps its previous id.
            if (ApiMethod.POST_LOGS.equals(params.getMethod())) {
                id = mDatabaseHelper.getRequestDAO().updatePostLogRequest(params);
            }
            if (id <= 0) {
                RequestDAO requestDAO = mDatabaseHelper.getRequestDAO();
                // create fills in the generated id on the entity. That id is copied back to params
                // so a later removeRequest call can target this row.
                requestDAO.create(request);
                id = request.getId();
                params.setId(id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    public int removeRequest(int id) {
        int recordCount = 0;
        try {
            RequestDAO requestDAO = mDatabaseHelper.getRequestDAO();
            // Returns the number of rows deleted, which is 0 when no row has that id or when an
            // SQL error occurs.
            recordCount = requestDAO.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return recordCount;
    }

    @Nullable
    public CachedRequest getRequest(boolean first, int priority) {
        try {
            return mDatabaseHelper.getRequestDAO().selectFirsOrderedByPriority(first, priority);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
