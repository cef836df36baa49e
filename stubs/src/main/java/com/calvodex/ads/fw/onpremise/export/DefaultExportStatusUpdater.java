// Stand-in for com.calvodex.ads.fw.onpremise.export.DefaultExportStatusUpdater, the maker's ADS framework export tracker: the type is EXPORT_TYPE of the details.
package com.calvodex.ads.fw.onpremise.export;

import org.json.JSONObject;

public class DefaultExportStatusUpdater extends ExportStatusUpdater {
    public DefaultExportStatusUpdater(JSONObject exportDetails) {
        this.type = exportDetails.optString("EXPORT_TYPE", null);
    }
}
