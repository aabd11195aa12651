/*
 * Builds Apache HttpClient requests with JSON headers and runs them, returning the response body
 * as text. makeRequest delegates to executeRequest, which gets its request from getRequest, the
 * same builder NetworkStateChecker uses for its probe. Each call uses a new client whose
 * connections are shut down when it finishes.
 */
package com.sysabex.service.webapi;

import com.sysabex.service.utils.ServerConnectionException;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

// has static methods only
class ServerConnector {
	public static String makeRequest(String uri, String httpBody, int method) throws Exception {
		return executeRequest(uri, httpBody, method);
    }
    
    /**
     * Any status other than 200, including other 2xx codes, throws ServerConnectionException
     * carrying the code, which RESTClient maps to its error responses.
     */
    private static String executeRequest(String uri, String data, int method) throws Exception {
        HttpClient httpClient = null; 
        DataInputStream dis = null;
        try
        {
        	httpClient = new DefaultHttpClient();
        	HttpUriRequest request = getRequest(method, uri, data);
        	HttpResponse httpResponse = httpClient.execute(request);
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            
            if (httpStatusCode != HttpStatus.SC_OK) {
            	throw new ServerConnectionException(httpStatusCode);
            }
            
			String encoding = "UTF-8";
			StringBuilder builder = new StringBuilder();
			// The body is decoded as UTF-8 and read in chunks of up to 4096 characters until read
			// returns -1.
			InputStreamReader reader = new InputStreamReader(httpResponse.getEntity().getContent(), encoding);
			try {
				char[] buf = new char[4096];
				int len = 0;
				while ((len = reader.read(buf, 0, buf.length)) > 0) {
					builder.append(buf, 0, len); 
				}
			} finally {
				reader.close(); 
			}
            return builder.toString();
        } catch (Exception ex) {
            throw ex;
        } finally {
        	try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
    }
    
    // methodType: 1 = GET, 2 = POST, 4 = PUT
    public static HttpUriRequest getRequest(int methodType, String uri, String data) throws UnsupportedEncodingException {
    	HttpUriRequest request = null;
    	// Only the three ConnectionUtils methods are built; any other code leaves request null,
    	// which is returned without headers.
    	switch (methodType) {
    	case ConnectionUtils.METHOD_POST:
    		HttpPost httpPost = new HttpPost(uri);
    		// A null body sends a POST with no entity rather than an empty string.
    		if (data != null) {
    			httpPost.setEntity(new StringEntity(data, HTTP.UTF_8));
    		}
    		request = httpPost;
    		break;
    	case ConnectionUtils.METHOD_GET:
    		request = new HttpGet(uri);
    		break;
    	case ConnectionUtils.METHOD_PUT:
    		HttpPut httpPut = new HttpPut(uri);
    		if (data != null) {
    			httpPut.setEntity(new StringEntity(data, HTTP.UTF_8));
    		}
    		request = httpPut;
    		break;
    	}
    	// User-Agent comes from RESTClient.getUserAgent, so it reads the stored SDK version on
    	// every request.
    	if (request != null) {
    		request.setHeader("User-Agent", RESTClient.getUserAgent());
    		request.setHeader("Content-Type", "application/json");
    		request.setHeader("Accept", "application/json");
    	}
    	return request;
    }
}
