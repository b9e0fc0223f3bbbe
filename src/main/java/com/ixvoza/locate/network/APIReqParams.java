/*
 * Builds HTTP header maps for API calls, returning a new HashMap on each call. getHeader carries
 * the session ID for signed-in requests, getLoginHeader carries an Authorization value for login,
 * and both add the same Accept, Host and User-Agent entries.
 */
package com.ixvoza.locate.network;

import java.util.HashMap;
import java.util.Map;

public class APIReqParams {

    public static Map<String, String> getHeader(String sessionID, boolean isGet){
        Map<String, String> params = new HashMap<>();
        params.put("sessionID", sessionID);
        params.put("Accept", "application/json;charset=utf-8");
        params.put("Host", "api.locate.example");
        params.put("User-Agent", "Apache-HttpClient/4.1.1");

        // Content-Type is added only when isGet is true; otherwise the map has four entries.
        if (isGet)
        params.put("Content-Type", "application/json;charset=utf-8");

        return params;
    }


    public static Map<String, String> getLoginHeader(String authorization){
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", authorization);
        params.put("Accept", "application/json;charset=utf-8");
        params.put("Host", "api.locate.example");
        params.put("User-Agent", "Apache-HttpClient/4.1.1");

        return params;
    }
}
