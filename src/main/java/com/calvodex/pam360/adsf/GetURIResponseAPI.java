/*
 * Serves the compliance-data requests of a servlet call through one shared lazily created
 * instance. The execute method first binds the user to the session through CommonUtil, which
 * yields the request handler the later steps write to. It then sends the "operation" parameter to
 * the matching Log360ComplianceDataHandler call and finally marks the response as JSON.
 */
package com.calvodex.pam360.adsf;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.pam360.adsf.compliance.Log360ComplianceDataHandler;
import com.calvodex.pmp.adsf.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetURIResponseAPI
{
	Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile GetURIResponseAPI instance = null;

	public static GetURIResponseAPI getInstance()
	{
		if(instance == null)
		{
			synchronized(GetURIResponseAPI.class)
			{
				if(instance == null)
				{
					instance = new GetURIResponseAPI();
				}
			}
		}

		return instance;
	}

	public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		// Runs before the operation check, so the session is updated even when the operation
		// matches neither branch.
		ClientRequestHandler clientRequestHandler = CommonUtil.updateUserIdInSession(request, response);

		String operation = request.getParameter("operation");

		try
		{
			// Operation names match case-insensitively; an unknown or missing operation skips both
			// branches and still gets the JSON content type.
			if("getComplianceData".equalsIgnoreCase(operation))
			{
				Log360ComplianceDataHandler.getReportData(clientRequestHandler);
			}
			else if("exportComplianceData".equalsIgnoreCase(operation))
			{
				Log360ComplianceDataHandler.exportData(clientRequestHandler);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the caller cannot tell a failed call from a
			// successful one by exception or return value.
			logger.log(Level.SEVERE,"Exception Occurs while getting compliance Data",e);
		}

		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// Always null; the output is carried by the request handler rather than the returned
		// string.
		return null;
	}
}
