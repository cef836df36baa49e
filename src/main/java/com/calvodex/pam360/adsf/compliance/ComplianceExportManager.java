/*
 * Keeps export progress in memory as a map from export id to a list of ExportStatusUpdater
 * entries. addExportMapping appends an entry under its id and creates the list on first use.
 * updateExportStatus sets the status on matching entries in that list, and getExportDetails reads
 * the list back. An export must be registered before its status can change, because an update for
 * an unknown id does nothing.
 */
package com.calvodex.pam360.adsf.compliance;

import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComplianceExportManager {
	
	public volatile static Map<Long,List<ExportStatusUpdater>> exportStatusMap = new ConcurrentHashMap<Long, List<ExportStatusUpdater>>();

	public static List<ExportStatusUpdater> getExportDetails(Long complianceExportID) {
		if (exportStatusMap.containsKey(complianceExportID)) { 
			return exportStatusMap.get(complianceExportID);
		}
		// An id with no registered exports yields null, not an empty list.
		return null;
	}
	
	public static void addExportMapping(ExportStatusUpdater exportStatus) {
		List<ExportStatusUpdater> exportStatusUpdaters = new ArrayList<>();
		if(exportStatusMap.containsKey(exportStatus.getExportId())) {
			exportStatusUpdaters = exportStatusMap.get(exportStatus.getExportId());
		}else {
			exportStatusUpdaters = new ArrayList<>();	
		}
		exportStatusUpdaters.add(exportStatus);		
		// For a known id this stores the same list again; for a new id it stores the fresh list.
		exportStatusMap.put(exportStatus.getExportId(), exportStatusUpdaters);
		
	}

	public static void updateExportStatus(ExportStatusUpdater exportStatusUpdater,ExportStatusUpdater.EXPORT_STATUS status) {
		// The empty default list makes an update for an unregistered id a no-op.
		List<ExportStatusUpdater> exportStatusUpdaters = new ArrayList<>();
		if(exportStatusMap.containsKey(exportStatusUpdater.getExportId())) {
			exportStatusUpdaters = exportStatusMap.get(exportStatusUpdater.getExportId());
		}
		for( ExportStatusUpdater statusDetails :exportStatusUpdaters) {
			// Entries match by export name, so every entry under the id with that name receives
			// the status.
			if(statusDetails.getExportName().equals(exportStatusUpdater.getExportName())){
				statusDetails.setExportStatus(status);
			}
		}	
	}

}
