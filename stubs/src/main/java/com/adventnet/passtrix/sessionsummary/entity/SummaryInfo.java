// Stand-in for com.adventnet.passtrix.sessionsummary.entity.SummaryInfo, a class of the host server that no registry serves:
// the session-summary input data holder the module reads and fills.
package com.adventnet.passtrix.sessionsummary.entity;

public class SummaryInfo {
    private Long auditId;
    private String textSessionLog;

    public SummaryInfo(Long auditId) {
        this.auditId = auditId;
    }

    public Long getAuditId() { return auditId; }
    public void setAuditId(Long auditId) { this.auditId = auditId; }
    public String getTextSessionLog() { return textSessionLog; }
    public void setTextSessionLog(String textSessionLog) { this.textSessionLog = textSessionLog; }
}
