// Stand-in for com.predic8.membrane.core.http.Response (HTTP proxy library no registry serves): a plain status and body holder.
package com.predic8.membrane.core.http;

public class Response {
    private final int statusCode;
    private final String body;

    private Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public static ResponseBuilder badRequest(String message) {
        return new ResponseBuilder(400, message);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public static class ResponseBuilder {
        private final int statusCode;
        private final String body;

        ResponseBuilder(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public Response build() {
            return new Response(statusCode, body);
        }
    }
}
