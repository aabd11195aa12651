/*
 * Handles the broadcast by reading the host package's version from its metadata. It then sends
 * that version to the hub version check. No request is made when no UberService instance exists.
 */
package com.sysabex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sysabex.common.tools.MetadataReader;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.VersionData;
import com.sysabex.service.webapi.parameters.VersionPayload;

public class CheckUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(getClass().getSimpleName(), "Check for update the Hub");
        if(UberService.instance() == null) return;

        // The version is looked up under the app's own package name.
        String version = MetadataReader.getIdentityVersion(context, context.getPackageName());
        VersionData parameter = new VersionData(version);
        RESTClient.checkHubVersion(parameter, new IWebListener() {
            @Override
            public void onResponse(Response response) throws Exception {
                // The payload is cast to VersionPayload. Any other payload type throws
                // ClassCastException out of onResponse.
                VersionPayload payload = (VersionPayload) response.getPayload();
            }
        });
    }
}
