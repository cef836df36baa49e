/*
 * Lets an export run on a separate thread. The constructor captures a dataClone of the DataObject,
 * the status updater and a new ClientRequestHandler over the same request and response; run hands
 * these to ComplianceExportHandler.export.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceExportInitialize implements Runnable{
	
	DataObject dataObject;
	ExportStatusUpdater exportStatusUpdater;
	ClientRequestHandler clientRequestHandler;
	
	ComplianceExportInitialize(DataObject dataObject, ExportStatusUpdater exportStatusUpdater,ClientRequestHandler clientRequestHandler){
		try {
			this.dataObject = dataObject.dataClone();
			this.exportStatusUpdater=exportStatusUpdater;
			this.clientRequestHandler = new ClientRequestHandler(clientRequestHandler.getRequest(), clientRequestHandler.getResponse());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurs while ComplianceExportInitialize ",e);
		}		
	}

	private static Logger logger = Logger.getLogger(ComplianceExportInitialize.class.getName());
	
	public void run() {
		try {			
			ComplianceExportHandler complianceExportHandler = new ComplianceExportHandler();
			complianceExportHandler.export(dataObject,exportStatusUpdater,clientRequestHandler);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurs while Exporting ",e);
		}
		
	}	
	
}
