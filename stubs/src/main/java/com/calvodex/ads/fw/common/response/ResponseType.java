// Stand-in for com.calvodex.ads.fw.common.response.ResponseType, the maker's ADS framework content types: only the values this module uses.
package com.calvodex.ads.fw.common.response;

public enum ResponseType {
    APPLICATIONJSON("application/json");

    private final String mimeType;

    ResponseType(String mimeType) { this.mimeType = mimeType; }

    public String getMimeType() { return mimeType; }
}
