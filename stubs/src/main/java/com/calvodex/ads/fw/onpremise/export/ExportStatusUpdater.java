// Stand-in for com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater, the maker's ADS framework export tracker: a plain data holder.
package com.calvodex.ads.fw.onpremise.export;

public abstract class ExportStatusUpdater {
    public enum EXPORT_STATUS { EXPORTING, COMPLETED, FAILED, STOPPED }

    protected long exportId;
    protected long createdTime;
    protected String filePath;
    protected String exportName;
    protected String type;
    protected boolean forceStop;
    protected volatile EXPORT_STATUS exportStatus;

    public long getExportId() { return exportId; }
    public void setExportId(long exportId) { this.exportId = exportId; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getExportName() { return exportName; }
    public void setExportName(String exportName) { this.exportName = exportName; }
    public String getType() { return type; }
    public boolean isForceStop() { return forceStop; }
    public EXPORT_STATUS getExportStatus() { return exportStatus; }
    public void setExportStatus(EXPORT_STATUS exportStatus) { this.exportStatus = exportStatus; }
}
