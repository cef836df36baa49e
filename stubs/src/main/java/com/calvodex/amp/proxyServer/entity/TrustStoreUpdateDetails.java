// Stand-in for com.calvodex.amp.proxyServer.entity.TrustStoreUpdateDetails, the maker's AMP trust-store update result: a plain data holder.
package com.calvodex.amp.proxyServer.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrustStoreUpdateDetails {
    private boolean status;
    private String message;
    private final List<String> auditMessage = new ArrayList<>();

    public boolean isStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public void setMessage(String message) { this.message = message; }
    public List<String> getAuditMessage() { return auditMessage; }
    public void addAuditMessage(String message) { auditMessage.add(message); }

    /** {status, message} for the client. */
    public JSONObject getFinalResponse() {
        return new JSONObject().put("status", status).put("message", message == null ? JSONObject.NULL : message);
    }
}
