/*
 * Publishes local table changes as sync events for a PAM360 database-sync publisher, overriding
 * the base PublisherImpl only for the Ptrx_MailSettings table. Each override checks that the mail
 * server is not "NOTAPPLICABLE", the provider is "others" and the module may publish. It then
 * opens a row with createRow, adds the mapped columns with addColumn and closes the row with
 * addRowtoEvent, in that order. FROM_MAIL_ID is also published as ADMIN_MAIL_ID, the TLS, SSL and
 * NEVER flags merge into one CONNECTION_SECURITY_ID column, and PROVIDER is left out. Other tables
 * go to the base class.
 */
package com.calvodex.pam360.adsf;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PAM360PublisherImpl extends PublisherImpl
{
	/**
	 * Read once when the class loads and shared by every instance to map a table name to its sync
	 * module.
	 */
	protected static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	@Override
	public void addRow(Row row) throws Exception
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if( "Ptrx_MailSettings".equalsIgnoreCase(tableName) )
		{
			// A mail settings row that fails this check is dropped with no event and is not passed
			// to the base class.
			if( !"NOTAPPLICABLE".equalsIgnoreCase(row.getString("MAILSERVER")) && "others".equalsIgnoreCase(row.getString("PROVIDER")) )
			{
				String moduleName = tableModuleMap.get(tableName);
                if (canPublish(moduleName))
                {
					List<Object> columnList = row.getColumns();
					createRow(moduleName,operation);
					JSONObject columnSyncDetails;
					// Ensures only the first flag with VALUE "true" sets CONNECTION_SECURITY_ID,
					// so at most one such column is added.
					boolean connectionID = false;
					for (Object columnName : columnList)
					{

						columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
						if (columnSyncDetails != null)
						{
							String moduleColumnName = columnSyncDetails.optString("MODULE_COLUMN_NAME", null);
							JSONObject column = constructColumn(row, columnSyncDetails);
							// The sender address is published twice, once under its own name and
							// once as ADMIN_MAIL_ID.
							if("FROM_MAIL_ID".equalsIgnoreCase(moduleColumnName))
							{
								addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
								addColumn("ADMIN_MAIL_ID",column.optString("VALUE"),column.optString("ORIGINAL_VALUE"));
							}
							else if( "TLS".equalsIgnoreCase(moduleColumnName) || "SSL".equalsIgnoreCase(moduleColumnName) || "NEVER".equalsIgnoreCase(moduleColumnName) )
							{
								if( "true".equalsIgnoreCase(column.optString("VALUE")) && !connectionID )
								{
									connectionID = true;
									// The flag's column NAME becomes the security id, except
									// NEVER, which becomes an empty string; for example TLS "true"
									// gives "TLS". If no flag is true the column is left out
									// entirely.
									addColumn("CONNECTION_SECURITY_ID","NEVER".equalsIgnoreCase(column.optString("NAME")) ? "" : column.optString("NAME"),"NEVER".equalsIgnoreCase(column.optString("NAME")) ? "" : column.optString("NAME"));
								}
							}
							else if( !"PROVIDER".equalsIgnoreCase(moduleColumnName) )
							{
								addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
							}
						}
					}
					// Closes the row begun by createRow; it must follow all addColumn calls for
					// this row.
					addRowtoEvent();
				}
			}
		}
		else{
			super.addRow(row);
		}
	}
	
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception 
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if( "Ptrx_MailSettings".equalsIgnoreCase(tableName) )
		{
			if(!"NOTAPPLICABLE".equalsIgnoreCase(row.getString("MAILSERVER")) )
			{
				String moduleName = tableModuleMap.get(tableName);
                // Repeats the server check and adds the provider check, so both overloads publish
                // under the same conditions.
                if (canPublish(moduleName) && !"NOTAPPLICABLE".equalsIgnoreCase(row.getString("MAILSERVER")) && "others".equalsIgnoreCase(row.getString("PROVIDER")))
                {
					List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
                    for (String uniqueColumn : uniqueColumns)
					{
                        // The module's unique columns are appended to the caller's list so the
                        // published row can be matched on the other side; this changes the list
                        // the caller passed in.
                        if (!columnList.contains(uniqueColumn))
                        {
                            columnList.add(uniqueColumn);
                        }
                    }
					createRow(moduleName,operation);
					JSONObject columnSyncDetails;
					// Track the current and original security ids separately, since the change may
					// have switched from one flag to another.
					String value = null;
					String originalValue = null;
					for (String columnName : columnList)
					{
						columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
						if (columnSyncDetails != null)
						{
							String moduleColumnName = columnSyncDetails.optString("MODULE_COLUMN_NAME", null);
							JSONObject column = constructColumn(row, columnSyncDetails);
							if("FROM_MAIL_ID".equalsIgnoreCase(moduleColumnName))
							{
								addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
								addColumn("ADMIN_MAIL_ID",column.optString("VALUE"),column.optString("ORIGINAL_VALUE"));
							}
							else if( "TLS".equalsIgnoreCase(moduleColumnName) || "SSL".equalsIgnoreCase(moduleColumnName) || "NEVER".equalsIgnoreCase(moduleColumnName) )
							{
								// Unlike the one-argument overload, a later true flag overwrites
								// an earlier one; for example, if SSL then TLS are both true, the
								// id is "TLS".
								if( "true".equalsIgnoreCase(column.optString("VALUE")) )
								{
									value = "NEVER".equalsIgnoreCase(column.optString("NAME")) ? "" : column.optString("NAME");
								}
								if( "true".equalsIgnoreCase(column.optString("ORIGINAL_VALUE")) )
								{
									originalValue = "NEVER".equalsIgnoreCase(column.optString("NAME")) ? "" : column.optString("NAME");
								}
							}
							else if( !"PROVIDER".equalsIgnoreCase(moduleColumnName) )
							{
								addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
							}
						}
					}
					// Always added once after the loop, with null values when no flag was true in
					// that version of the row.
					addColumn("CONNECTION_SECURITY_ID",value,originalValue);
					addRowtoEvent();
				}
			}
		}
		else{
			// Tables other than Ptrx_MailSettings keep the base publishing with the same column
			// list.
			super.addRow(row, columnList);
		}
	}

}
