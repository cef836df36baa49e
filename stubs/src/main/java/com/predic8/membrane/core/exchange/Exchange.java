// Stand-in for com.predic8.membrane.core.exchange.Exchange (HTTP proxy library no registry serves): a plain holder of the client address and the response set on it.
package com.predic8.membrane.core.exchange;

import com.predic8.membrane.core.http.Response;

public class Exchange {
    private final String remoteAddrIp;
    private Response response;

    public Exchange(String remoteAddrIp) {
        this.remoteAddrIp = remoteAddrIp;
    }

    public String getRemoteAddrIp() {
        return remoteAddrIp;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
