// Stand-in for com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants, the maker's AMP HTTPS gateway API statuses: only those this module returns.
package com.calvodex.amp.restapi.entity;

public enum HttpsGatewayAPIConstants {
    OK(200), NOTFOUND(404), INTERNALERROR(500);

    private final int httpStatus;

    HttpsGatewayAPIConstants(int httpStatus) { this.httpStatus = httpStatus; }

    public int getHttpStatus() { return httpStatus; }
}
