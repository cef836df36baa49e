// Stand-in for com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse, the maker's AMP HTTPS gateway API answer: a plain data holder.
package com.calvodex.amp.restapi.entity;

import org.json.JSONArray;

public record HttpsGatewayAPIResponse(JSONArray data, HttpsGatewayAPIConstants status) {
}
