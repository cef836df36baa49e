// Stand-in for com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils, the maker's AMP HTTPS gateway API answer builder: only the members this module calls.
package com.calvodex.amp.restapi.utils;

import com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;

import org.json.JSONArray;

public class HttpsGatewayAPIUtils {
    public static HttpsGatewayAPIResponse getApiResponse(HttpsGatewayAPIConstants status) {
        return new HttpsGatewayAPIResponse(new JSONArray(), status);
    }

    public static HttpsGatewayAPIResponse getApiResponse(JSONArray data, HttpsGatewayAPIConstants status) {
        return new HttpsGatewayAPIResponse(data, status);
    }
}
