/*
 * Links local records to an HTTPS ticketing service in three steps: a SOAP login with stored,
 * decrypted client credentials returns a session ID, that ID is sent as a bearer token to fetch
 * one service request as JSON, and configured criteria are checked against the ticket's fields.
 * getDataFromBMC calls getSessionId on every fetch, so each ticket lookup performs a fresh login.
 * checkViewHelpDeskRequest rebuilds the requestProperties field on each call, so
 * getRequestProperties reports the section outcomes and subject of the latest check only after
 * that method has run.
 */
package com.calvodex.pam360.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.ts.TicketingSystemInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BMCImpl implements TicketingSystemInterface{

    private static Logger log = Logger.getLogger(BMCImpl.class.getName());
    /**
     * Holds the localized outcome of each criteria section plus the ticket subject from the latest
     * checkViewHelpDeskRequest call; it is null until that method first runs and is replaced, not
     * merged, on each call.
     */
    private Properties requestProperties = null;
	
	/**
	 * Status threshold used by every request here: any code below 400, redirects included, is read
	 * from the input stream as success, while 400 and above read the error stream.
	 */
	static final int FAILURE = 400;
	/**
	 * Returns the text of the first child node of the first matching descendant element, or null
	 * when the tag is absent or the element is empty, e.g. <sessionId></sessionId> gives null.
	 */
	private static String getString(String tagName, Element element) {
 	   NodeList list = element.getElementsByTagName(tagName);
 	   if (list != null && list.getLength() > 0) {
         
        NodeList subList = list.item(0).getChildNodes();
 	        
         if (subList != null && subList.getLength() > 0) {
             return subList.item(0).getNodeValue();
         }
     }
     return null;
 	}
	
	/**
	 * Parses the whole XML string with the builder supplied by SecurityUtil and searches every
	 * descendant of the root, so a sessionId nested inside the SOAP Envelope and Body is still
	 * found; parse errors propagate to the caller.
	 */
	private static String getRootElement(String xml,String tagName) throws Exception {
		DocumentBuilder builder =SecurityUtil.getDocumentBuilder();
		Document document = builder.parse(new InputSource(
                new StringReader(xml)));
		    Element rootElement = document.getDocumentElement();
		    return getString(tagName, rootElement);
	}
	
	/**
	 * Returns the value of the field named status from a service-request reply, or null when
	 * Success is false, no such field exists, or any cast or lookup throws, since the exception is
	 * only logged.
	 */
	public static String getSpecificElementSR(JSONObject json) {
 	        String name="";
 	        String status=null;
 	        boolean result ;
 	        Object value=""; 
 	        JSONArray ticketArray;
 	        JSONObject obj;
 	        JSONObject obj1;
 	        try{
 	        result =	(boolean) json.get("Success");
 	        if(result)
 	        {
 	        	obj = (JSONObject) json.get("Result");
    			ticketArray= (JSONArray) obj.get("Fields");
    			for(Object ticArr : ticketArray) {
    				obj1 = (JSONObject) ticArr;
    				name = (String) obj1.get("Name");
    				value = obj1.get("Value");
    				// The loop does not stop on a match, so if several fields are named status the
    				// last one wins.
    				if("status".equals(name)) {
    					status=value.toString();
    				}
    			}
 	              		
 	        }
 	        }catch(Exception e) {
 	        	log.log(Level.SEVERE,e.getMessage(),e);
 	        }
 	        
 	     return status;
 		
 	}
	
	/**
	 * Escapes the five XML special characters; & is replaced first so the entities added
	 * afterwards are not escaped again, e.g. a<b&c becomes a&lt;b&amp;c, and a null input becomes
	 * the text null.
	 */
	private static String escapeXml(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Logs in to the SOAP service and returns the session ID from the reply, or the empty string
	 * when the login returns an error status or any step throws, because exceptions are logged
	 * rather than rethrown.
	 */
	private static String getSessionId(String secretKey) throws Exception {
		String sessionID = "";
 	    BufferedReader reader = null;
 	    try
 	    {
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_HelpDeskApps"));
            Column column = new Column("Ptrx_HelpDeskApps" ,  "*");
            queryImpl.addSelectColumn(column);
            // Only the helpdesk app row whose APP_NAME matches BMC supplies credentials; with no
            // such row, username and password stay empty and the login is still sent.
            Criteria crit = new Criteria(new Column("Ptrx_HelpDeskApps" , "APP_NAME"), "BMC", 0);
            queryImpl.setCriteria(crit);
            DataObject obj = PersistenceHandler.persistence.get(queryImpl);
            String password ="";
            String username="";
	        if (obj.containsTable("Ptrx_HelpDeskApps")) {
	    	   Row getCred = obj.getFirstRow("Ptrx_HelpDeskApps");
	    	   // The stored CLIENT_SECRET becomes the login password and CLIENT_ID the username,
	    	   // both decrypted before being placed in the envelope.
	    	   password = PasstrixCryptoUtil.decrypt((String)getCred.get("CLIENT_SECRET"));
	 		   username =PasstrixCryptoUtil.decrypt((String) getCred.get("CLIENT_ID"));
	         }	
 		// SOAP login request; the secret key is appended to the password
 		String updateObject = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +

            "\n" +"<env:Envelope xmlns:xsd=\" http://www.w3.org/2001/XMLSchema \"\n" +

           "\n" + "    xmlns:xsi=\" http://www.w3.org/2001/XMLSchema-instance \"\n" +

            "\n" +"    xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +

             "\n" +"  <env:Body>\n" +

             "\n" +"    <n1:login xmlns:n1=\"urn:partner.soap.sforce.com\">\n" +

             "\n" +"      <n1:username>"+ escapeXml(username)+"</n1:username>\n" +

            "\n" +"      <n1:password>"+escapeXml(password+ secretKey)+"</n1:password>\n" +

            "\n" +"    </n1:login>\n" +

            "\n" +"  </env:Body>\n" +

            "\n" +"</env:Envelope>";


 		String bmcLoginURL = "https://login.salesforce.com/services/Soap/u/35.0";
 	    URL url = new URL(bmcLoginURL);
 	    // Opened straight from the URL, while the data request in getDataFromBMC is opened through
 	    // ProxyServerUtil.
 	    HttpsURLConnection localURLConnection = (HttpsURLConnection) url.openConnection();
 	    localURLConnection.setRequestMethod("POST");
 	    localURLConnection.setDoInput(true);
 	    localURLConnection.setDoOutput(true);
 	    localURLConnection.setRequestProperty("Content-Type", "text/xml");
 	    localURLConnection.setRequestProperty("SoapAction", "Login");
 	    localURLConnection.setRequestProperty("Content-Length", Integer.toString(updateObject.length()));
 	    localURLConnection.getOutputStream().write(updateObject.getBytes(StandardCharsets.UTF_8));
 	    StringBuilder xml = new StringBuilder();
 	    // getResponseCode sends the request and waits for the reply, so the body must already be
 	    // written to the output stream before this call.
 	    int respCode = localURLConnection.getResponseCode();
 	    if(respCode < FAILURE) {
 	      reader = new BufferedReader(new InputStreamReader(localURLConnection.getInputStream(), StandardCharsets.UTF_8));
 	      String inputLine;
 	      while((inputLine = reader.readLine()) != null) {
 	        xml.append(inputLine);
 	      } 
 	      reader.close();
 	      // Lines are joined without separators before parsing; a reply lacking a sessionId
 	      // element yields null here instead of the empty default.
 	      sessionID = getRootElement(xml.toString(),"sessionId");
 	    } else {
 	      reader = new BufferedReader(new InputStreamReader(localURLConnection.getErrorStream(),StandardCharsets.UTF_8));
 	      String errorMessage;
 	      while((errorMessage = reader.readLine()) != null) {
 	        xml.append(errorMessage);
 	      } 
 	      log.log(Level.SEVERE,"Response code from request : " + String.valueOf(respCode));
 	      log.log(Level.SEVERE,"Error in getting session ID \n" + xml.toString());
 	    } 
 	  } catch (Exception e) {
 	    log.log(Level.SEVERE,e.getMessage(),e);
 	  } finally {
	        // Closing in finally also covers the error path and any exception thrown while
	        // reading.
	        if (reader != null) {
	            reader.close();
	        }
 	  }
 	    return sessionID;
 	}

	/**
	 * Fetches one service request by ID with a bearer token from a fresh login and returns the
	 * parsed JSON with a responseCode entry added, an object holding only responseCode on an error
	 * status, or null if an exception occurs before either is built.
	 */
	public static JSONObject getDataFromBMC(String hdUrl, String authToken, String ticketId) throws Exception {
	    JSONObject json=null;
	    BufferedReader reader = null;
	    try {
            log.log(Level.FINEST,"Going to test configurations : BMC RemedyForce Desk");
            // The ticket ID is appended directly to the fixed REST path, e.g. ticketId 42 ends the
            // URL with /ServiceRequest/42.
            String sysidRequest = hdUrl + "/services/apexrest/BMCServiceDesk/1.0/ServiceRequest/"+ticketId;
            // authToken is not sent itself; it is passed to getSessionId as the secret key
            // appended to the stored password.
            String bearerToken = getSessionId(authToken);
            URL url1 = new URL(sysidRequest);
            Object parsingObj = null;
            HttpsURLConnection localURLConnection = ProxyServerUtil.getHTTPSURLConnection(url1);
            localURLConnection.setRequestProperty("Authorization", "Bearer "+bearerToken);
            localURLConnection.setRequestProperty("Content-Type", "application/json");
            JSONParser parser = new JSONParser();
            int respCode = localURLConnection.getResponseCode(); 
            if(respCode < FAILURE) {
    	        reader = new BufferedReader(new InputStreamReader(localURLConnection.getInputStream(), StandardCharsets.UTF_8));
                parsingObj = parser.parse(reader);
                json= (JSONObject) parsingObj;
                // responseCode is added so helpdeskCheck can tell success from failure using the
                // returned object alone.
                json.put("responseCode", respCode);
                reader.close();
             } else {
     	      reader = new BufferedReader(new InputStreamReader(localURLConnection.getErrorStream(), StandardCharsets.UTF_8));     	      
     	      StringBuilder xml = new StringBuilder();
              String errorMessage;
              while((errorMessage = reader.readLine()) != null) {
     	        xml.append(errorMessage);
     	      }
              log.log(Level.SEVERE,"Response code from request : " + respCode);
              log.log(Level.SEVERE,"Error in getting Data From BMC \n" + xml.toString());
              // An error reply such as 404 yields just {responseCode: 404}, with no Success or
              // Result keys.
              json= new JSONObject();
              json.put("responseCode", respCode);
    	    } 
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
	        if (reader != null) {
	            reader.close();
	        }
	    }
        return json;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}

	@Override
	public Properties getRequestProperties() {
		return requestProperties;
	}

	@Override
	public JSONObject helpdeskCheck(String tsName, String hdUrl, String authToken, String ticketId,
			String operation) throws Exception {
		// Returns the ticket JSON with the added responseCode removed, so callers see only the
		// service payload, or null when the status was 400 or above.
		JSONObject json = getDataFromBMC(hdUrl, authToken, ticketId);
		int responseCode =(int)json.get("responseCode");
		json.remove("responseCode");
		if (responseCode < FAILURE) {
			return json;
		}
	return null;
	}

	@Override
	public boolean checkViewHelpDeskRequest(String ticketId, Properties pmpColumns, Properties credentialDetails,
			JSONObject criteriaDetails) throws Exception {
		// Delegates with an empty app name and zero IDs for password and user.
		return checkViewHelpDeskRequest(ticketId,pmpColumns,credentialDetails,criteriaDetails,"",Long.valueOf(0L),Long.valueOf(0L));
	}

	/**
	 * Loads the ticket fields, then runs each enabled criteria section in order: local versus
	 * ticket values, ticket values versus fixed values, ticket versus local values. Each section
	 * records satisfied or failed in requestProperties and ANDs its expression outcome into the
	 * result, and on success the ticket subject is stored as well.
	 */
	@Override
	public boolean checkViewHelpDeskRequest(String ticketId, Properties pmpColumns,
			Properties credentialDetails, JSONObject criteriaDetails, String helpDeskAppName, Long passwdId,
			Long userId) throws Exception {
		boolean result = true;
	    try {
		    String pmpColumn = null;
		    String matchType = null;
		    String helpdeskColumn = null;
		    String criteriaName = null;
		    String value = null;
		    String authToken = credentialDetails.getProperty("AUTHTOKEN");
	    	String helpdeskUrl = credentialDetails.getProperty("TICKETINGSYSTEMURL");
		    String pmphelpdeskCriteria = (String) criteriaDetails.get("PMPTICKETCRITERIA");
		    JSONArray pmphelpdeskCriteriaColumns = (JSONArray) criteriaDetails.get("PMPTICKETCRITERIACOLUMNS");
		    // These casts unbox the flags, so a missing flag throws and the catch at the end
		    // returns false.
		    boolean ispmphelpdeskCriteria = (boolean) criteriaDetails.get("ISPMPTICKETCRITERIA");
		    String helpdeskPmpCriteria = (String) criteriaDetails.get("HDTICKETCRITERIA");
		    JSONArray helpdeskPmpCriteriaColumns = (JSONArray) criteriaDetails.get("HDTICKETCRITERIACOLUMNS");
		    boolean ishelpdeskPmpCriteria = (boolean) criteriaDetails.get("ISHDTICKETCRITERIA");
		    String helpdeskvalueCriteria = (String) criteriaDetails.get("TICKETVALUECRITERIA");
		    JSONArray helpdeskvalueCriteriaColumns = (JSONArray) criteriaDetails.get("TICKETVALUECRITERIACOLUMNS");
		    boolean ishelpdeskvalueCriteria = (boolean) criteriaDetails.get("ISTICKETVALUECRITERIA");
		    boolean ispmphelpdeskResult = false;
		    boolean ishelpdeskvalueResult = false;
		    boolean ishelpdeskpmpResult = false;
		    Properties helpdeskColumns = new Properties();
		    requestProperties = new Properties();
		    log.log(Level.FINEST, "Going to check the ticketing check operations : BMC Remedy Helpdesk");
		    log.log(Level.FINEST,"Criteria Details : " + criteriaDetails);
		    JSONObject json = getDataFromBMC(helpdeskUrl,authToken,ticketId);
		    boolean isSuccess = (boolean) json.get("Success");
		    // If Success is false the fields are never read, helpdeskColumns stays empty, and any
		    // enabled section fails at its column check.
		    if(isSuccess) {
				JSONObject resultObj = (JSONObject) json.get("Result");
				JSONArray fieldsArray = (JSONArray) resultObj.get("Fields");
				JSONObject obj;
				if(fieldsArray.size() > 0) {
				    for(int count=0; count < fieldsArray.size(); count++) {
				    	obj = (JSONObject) fieldsArray.get(count);
				    	String key = (String) obj.get("Name");
				    	String type = (String) obj.get("Type");
				    	String keyValue="";
				    	// Values are flattened to strings: a number with a null value becomes "",
				    	// a boolean becomes true or false, and any other value is cast to String,
				    	// so a null there becomes "" on the next line.
				    	if("number".equals(type)) {
				    		keyValue = (obj.get("Value") != null ? obj.get("Value"):"" ).toString(); 
				    	} else if("boolean".equals(type)) {
				    		keyValue = obj.get("Value").toString();
				    	} else {
				    		keyValue = (String) obj.get("Value");
				    	}
				    	keyValue = keyValue != null && !("".equals(keyValue)) ? keyValue : "";
				    	helpdeskColumns.setProperty(key, keyValue);
				    }
				}
				
		    }
			  if (ispmphelpdeskCriteria) {
	              log.log(Level.FINEST,"Going to validate PMP entries Vs Ticketing system entries : ");
				  // The word operators become Java-style ones, then each criterion name is
				  // replaced by its outcome, e.g. C1 and C2 becomes C1 && C2 and then true &&
				  // false, which evaluates to false.
				  pmphelpdeskCriteria = pmphelpdeskCriteria.replaceAll("and", "&&");
				  pmphelpdeskCriteria = pmphelpdeskCriteria.replaceAll("or", "||");
				  JSONArray crit;
				  int criteriaColumnSize = pmphelpdeskCriteriaColumns.size();
				  for (int i = 0; i < criteriaColumnSize; ++i) {
				    crit = (JSONArray) pmphelpdeskCriteriaColumns.get(i);
				    log.log(Level.FINEST,"Checking criteria  : " + crit);
				    criteriaName = (String) crit.get(0);
				    pmpColumn = (String) crit.get(1);
				    helpdeskColumn = (String) crit.get(2);
				    matchType = (String) crit.get(3);
				    // A column missing on either side ends the whole check with false at once;
				    // sections already run keep their entries in requestProperties, and later
				    // sections never run.
				    if (!helpdeskColumns.containsKey(helpdeskColumn) || !pmpColumns.containsKey(pmpColumn)) {
				        requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_PMP_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				      return false;
				    } 
				    // The local column value is passed first and the ticket value second; the
				    // criterion name is used as a regular expression by replaceAll.
				    result = HelpDeskUtil.checkValid(pmpColumns.getProperty(pmpColumn), matchType, helpdeskColumns.getProperty(helpdeskColumn));
				    if (result) {
				      pmphelpdeskCriteria = pmphelpdeskCriteria.replaceAll(criteriaName, "true");
				    } else {
				      pmphelpdeskCriteria = pmphelpdeskCriteria.replaceAll(criteriaName, "false");
				    } 
				  } 
				  // The rewritten expression is evaluated, and its outcome sets both the combined
				  // result and the localized status shown for this section.
				  ispmphelpdeskResult = PMPUtils.evaluateBooleanExpression(pmphelpdeskCriteria);
				  result &= ispmphelpdeskResult;
				  if (ispmphelpdeskResult) {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_PMP_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.satisfied"));
				} else {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_PMP_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				} 
				  log.log(Level.FINEST,"Validated PMP entries Vs Ticketing system entries & Output is : " + ispmphelpdeskResult);
			  } 
			  // Compares ticket fields with fixed values from the criteria instead of with local
			  // columns, so only the ticket side must contain the named column.
			  if (ishelpdeskvalueCriteria) {
	              log.log(Level.FINEST,"Going to validate Ticketing system entry values : ");
				  helpdeskvalueCriteria = helpdeskvalueCriteria.replaceAll("and", "&&");
				  helpdeskvalueCriteria = helpdeskvalueCriteria.replaceAll("or", "||");
				  JSONArray crit;
				  int criteriaColumnSize = helpdeskvalueCriteriaColumns.size();
				  for (int i = 0; i < criteriaColumnSize; ++i) {
				    crit = (JSONArray) helpdeskvalueCriteriaColumns.get(i);
				    log.log(Level.FINEST,"Checking criteria  : " + crit);
				    criteriaName = (String) crit.get(0);
				    helpdeskColumn = (String) crit.get(1);
				    value = (String) crit.get(2);
				    matchType = (String) crit.get(3);
				    if (!helpdeskColumns.containsKey(helpdeskColumn)) {
				        requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				      return false;
				    } 
				    // The ticket value comes first and the configured literal second in this
				    // check.
				    boolean validCheck = HelpDeskUtil.checkValid(helpdeskColumns.getProperty(helpdeskColumn), matchType, value);
				    if (validCheck) {
				      helpdeskvalueCriteria = helpdeskvalueCriteria.replaceAll(criteriaName, "true");
				    } else {
				      helpdeskvalueCriteria = helpdeskvalueCriteria.replaceAll(criteriaName, "false");
				    } 
				  } 
				  ishelpdeskvalueResult = PMPUtils.evaluateBooleanExpression(helpdeskvalueCriteria);
				  result &= ishelpdeskvalueResult;
				  if (ishelpdeskvalueResult) {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.satisfied"));
				} else {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				} 
				  log.log(Level.FINEST,"Validated Ticketing system entry values & Output is : " + ishelpdeskvalueResult);
	 	     }
			  // Mirrors the first section with the argument order reversed: the ticket value is
			  // passed first and the local column value second.
			  if (ishelpdeskPmpCriteria) {
	              log.log(Level.FINEST,"Going to validate Ticketing system entries Vs PMP Entries : ");
				  helpdeskPmpCriteria = helpdeskPmpCriteria.replaceAll("and", "&&");
				  helpdeskPmpCriteria = helpdeskPmpCriteria.replaceAll("or", "||");
				  JSONArray crit;
				  int criteriaColumnSize = helpdeskPmpCriteriaColumns.size();
				  for (int i = 0; i < criteriaColumnSize; ++i) {
				    crit = (JSONArray) helpdeskPmpCriteriaColumns.get(i);
				    log.log(Level.FINEST,"Checking criteria  : " + crit);
				    criteriaName = (String) crit.get(0);
				    pmpColumn = (String) crit.get(1);
				    helpdeskColumn = (String) crit.get(2);
				    matchType = (String) crit.get(3);
				    if (!helpdeskColumns.containsKey(helpdeskColumn) || !pmpColumns.containsKey(pmpColumn)) {
				        requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk_PMP"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				      return false;
				    } 
				    boolean checkValid = HelpDeskUtil.checkValid(helpdeskColumns.getProperty(helpdeskColumn), matchType, pmpColumns.getProperty(pmpColumn));
				    if (checkValid) {
				      helpdeskPmpCriteria = helpdeskPmpCriteria.replaceAll(criteriaName, "true");
				    } else {
				      helpdeskPmpCriteria = helpdeskPmpCriteria.replaceAll(criteriaName, "false");
				    } 
				  } 
				  ishelpdeskpmpResult = PMPUtils.evaluateBooleanExpression(helpdeskPmpCriteria);
				  result &= ishelpdeskpmpResult;
				  if (ishelpdeskpmpResult) {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk_PMP"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.satisfied"));
				} else {
				    requestProperties.put(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk_PMP"), I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.failed"));
				} 
				  log.log(Level.FINEST,"Validated Ticketing system entries Vs PMP entries & Output is : " + ishelpdeskpmpResult);
			   } 
			   // The subject comes from the short_description field and is recorded only when
			   // every enabled section has passed; a missing field gives an empty subject.
			   if (result) {
					String subject = (String) (helpdeskColumns.getProperty("short_description") == null ? ""
							: helpdeskColumns.getProperty("short_description"));
			     requestProperties.setProperty(I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.TicketId_Subject"), subject);
			   } 
	           return result;
	    } catch (Exception ex) {
	      log.log(Level.SEVERE,ex.getMessage(),ex);
	      return false;
	   } 
	}
}
