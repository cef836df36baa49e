/*
 * Applies incoming sync rows for a PAM360 database-sync executor, overriding the base ExecutorImpl
 * for two modules. For "ProductSync" rows it turns the row's columns into Properties and hands
 * rows for the three named products to the base class only under protocol and liveness checks. For
 * "ADSMailSettings" rows it writes the incoming mail server settings into PAM360's own mail
 * settings through ClientUtil. Rows from any other module go straight to the base class.
 */
package com.calvodex.pam360.adsf;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.pam360.integration.ADMPIntegrationUtil;
import com.calvodex.pam360.integration.Log360UEBAIntegrationUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAM360ExecutorImpl extends ExecutorImpl
{
	
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	@Override
	public String execute(JSONObject jsonRow)
	{
		// Stays "success" unless an exception is caught, so rows that are skipped on purpose also
		// report success.
		String result = "success";
		try
		{
			String moduleName = jsonRow.getString("MODULE_NAME");
			if ( "ProductSync".equals(moduleName) )
			{
				Properties domainProperties = getProductDetails(jsonRow);
				String protocol = domainProperties.getProperty("Protocol");
				String productName = domainProperties.getProperty("ProductId");
				// Products other than the three named ones are synced by the base class with no
				// extra checks.
				if (  !"CalvoDex ADSelfService Plus".equalsIgnoreCase(productName) && !"CalvoDex ADManager Plus".equalsIgnoreCase(productName) &&  !"CalvoDex Log360 UEBA".equalsIgnoreCase(productName) )
				{
					return super.execute(jsonRow);
				}
				
				else if( !"HTTP".equalsIgnoreCase(protocol))
				{
					// Reached only when the protocol is not "HTTP"; for the three named products
					// over HTTP nothing is synced and "success" is returned.
					if ( "CalvoDex Log360 UEBA".equalsIgnoreCase(productName) || "CalvoDex ADManager Plus".equalsIgnoreCase(productName) )
					{
						// The product is synced only when the liveness check returns 1. For
						// example ADManager Plus with protocol "HTTPS" is checked at its Host and
						// Port; any other result logs a message and leaves the row unsynced.
						if ( ADSIntegrationUtil.checkServerIsAlive(ADMPIntegrationUtil.getADMPServerUrl(domainProperties.getProperty("Host"), domainProperties.getProperty("Port"))) == 1 )
						{
							if ("CalvoDex Log360 UEBA".equalsIgnoreCase(productName))
							{
								// Log360 UEBA also gets its report URL updated from the same Host
								// and Port before the base sync runs.
								Log360UEBAIntegrationUtil.updateLog360UEBAUrlforReports(domainProperties.getProperty("Host"), domainProperties.getProperty("Port"));
							}
							return super.execute(jsonRow);
						}
						else
						{
							out.log(Level.INFO, "{0} is not synced. Please add it manually in PAM360", new Object[] {productName});
						}
					}
					else
					{
						return super.execute(jsonRow);
					}
				}
			}
			else if( "ADSMailSettings".equalsIgnoreCase(moduleName) )
			{
				
				int operation = jsonRow.getInt("OPERATION");
				// Operation values other than 1 and 2 are ignored for mail settings.
				if( operation == 1 || operation == 2 )
				{
					JSONObject newMailSettings = getRowDetails(jsonRow);
					// Prefers SERVER_HOST_NAME and falls back to SERVER_NAME when that key is
					// absent.
					String newServerName = newMailSettings.optString("SERVER_HOST_NAME", newMailSettings.optString("SERVER_NAME"));
					
					// Treats the literal text "null" and the empty string as no server, which
					// blocks the update below.
					newServerName = "null".equalsIgnoreCase(newServerName) || "".equalsIgnoreCase(newServerName) ? null : newServerName;

					DataObject dobj = PersistenceHandler.getTable("Ptrx_MailSettings");
					String mailID = null;
					String mailServer = null;
					String mailPort = null;
					String userName = null;
					String password = null;
					String senderMail = null;
					String ConnectionType = null;
					if( dobj != null )
					{
						// Only the first row of the existing PAM360 mail settings is read for the
						// current server and sender.
						Row mailDetails = dobj.getFirstRow("Ptrx_MailSettings");
						mailServer = (String) mailDetails.get("MAILSERVER");
						senderMail = (String)mailDetails.get("SENDERMAIL");
					}
					String url = PersistenceHandler.getAccessURLWithOutOrg();
					
					// The update goes ahead only if PAM360 has no server, marks it
					// "NOTAPPLICABLE", or already uses the same server name, so a different
					// configured server is never overwritten.
					if (newServerName != null && ( mailServer == null || mailServer.equalsIgnoreCase(newServerName) || "NOTAPPLICABLE".equalsIgnoreCase(mailServer)))
					{
						String newFromMailId = newMailSettings.has("FROM_MAIL_ID") ? newMailSettings.optString("FROM_MAIL_ID", null) : null;
						// A second guard on the sender: it must be unset or equal to the incoming
						// FROM_MAIL_ID, unless PAM360 has no usable server yet.
						if( mailServer == null || "NOTAPPLICABLE".equalsIgnoreCase(mailServer) || senderMail == null || senderMail.equalsIgnoreCase(newFromMailId) )
						{
							String port = newMailSettings.optString("PORT");
							userName = newMailSettings.optString("USER_NAME").isEmpty() ? null : newMailSettings.optString("USER_NAME");
							password = newMailSettings.optString("PASSWORD");
							// A literal "null" security id becomes "NEVER"; any other value is
							// passed through unchanged.
							ConnectionType = "null".equalsIgnoreCase(newMailSettings.optString("CONNECTION_SECURITY_ID")) ? "NEVER" : newMailSettings.optString("CONNECTION_SECURITY_ID");
							String notifAdmin = "others";//NO I18N
							// Authentication is switched "on" only when a user name came with the
							// row; an empty USER_NAME became null above.
							ClientUtil.updateMailServerSettings(newServerName,port,userName,password,newFromMailId,userName != null ? "on" : null, url, ConnectionType, null, null, notifAdmin, new boolean[]{true});
						}
					}
				}
			}
			else
			{
				return super.execute(jsonRow);
			}
		}
		catch(Exception e)
		{
			// The exception message becomes the returned result, falling back to toString when the
			// message is null.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO,"Unable to Execute Row - Reason : "+result);
		}
		
		return result;
	}

	/**
	 * Copies each column's NAME and VALUE into Properties; a column missing either key throws,
	 * which execute catches and reports as the result.
	 */
	private Properties getProductDetails(JSONObject row) throws Exception
	{

		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i=0;i<columns.length();++i)
		{
			JSONObject column = columns.getJSONObject(i);
			properties.put(column.getString("NAME"), column.getString("VALUE"));
		}
		return properties;
	}

}
