/*
 * Serves the Kubernetes UI's requests as JSON, handling GET and POST alike. getMethod builds a
 * parameter map via parse, which also adds the caller's user name, IP and user id. It then
 * dispatches on requestType to a handler in ClientUtils or ClientDataProcessor and writes that
 * handler's JSON back. The config-file download instead goes through doFileDownload, which streams
 * the file as an attachment. Exceptions are logged rather than sent to the client.
 */
package com.calvodex.pam360.containerplatforms.kubernetes;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.client.ClientConstants;
import com.calvodex.pam360.containerplatforms.kubernetes.client.ClientDataProcessor;
import com.calvodex.pam360.containerplatforms.kubernetes.client.ClientUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class KubernetesServlet extends HttpServlet {

	
	private static final Logger LOGGER = Logger.getLogger(KubernetesServlet.class.getName()); //No I18N
	
	
	/**
	 * GET and POST share one path, so any request type can be sent either way.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		getMethod(request, response);
    }
	

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		getMethod(request, response);
	}
	
	/**
	 * Casts to the HTTP types; a non-HTTP request fails the cast and is only logged.
	 */
	protected void getMethod(ServletRequest request, ServletResponse response) {
		
		try {
			
			HttpServletRequest httpRequest = (HttpServletRequest) request; 
			HttpServletResponse httpResponse = (HttpServletResponse) response; 
			// JSON is the default; doFileDownload switches to application/octet-stream when it
			// streams a file.
			httpResponse.setContentType("application/json");
	        httpResponse.setCharacterEncoding("UTF-8");
	        String requestType = httpRequest.getParameter("requestType"); //No I18N
	        
			JSONObject json = new JSONObject();
			
			HashMap<String, Object> requestParams = parse(httpRequest);
			
			// An empty map forces requestType to "-1", which matches no case.
			if(requestParams.isEmpty()) {
				requestType = "-1";
			}
			
			// A null or unmatched requestType leaves json as the empty object above, so "{}" is
			// written.
			if(requestType != null) {
				switch (requestType) {
					case K8sConstants.GET_KUBE_CLUSTER_ADD_MODEL -> json = ClientUtils.loadKubernetesView(requestParams, true, false);
					case K8sConstants.GET_KUBE_CLUSTER_EDIT_MODEL -> json = ClientUtils.loadKubernetesView(requestParams, true, true);
					case K8sConstants.DOWNLOAD_CONFIG_FILE -> json = ClientUtils.downloadYAMLConfig(requestParams);
					case K8sConstants.TEST_KUBE_CONNECTION -> json = ClientDataProcessor.testConnectivity(requestParams);
					case K8sConstants.CHECK_CLUSTER_NAME -> json = ClientDataProcessor.checkClusterNameExists(requestParams);
					case K8sConstants.SAVE_KUBE_CLUSTER -> json = ClientDataProcessor.saveClusterDetails(requestParams);
					case K8sConstants.DELETE_K8S_CLUSTER -> json = ClientDataProcessor.deleteClusterDetails(requestParams);
					case K8sConstants.SAVE_KUBE_NAMESPACE_AND_SECRETS -> json = ClientDataProcessor.saveNamespaceAndSecrets(requestParams);
					case K8sConstants.LOAD_K8S_RESOURCES -> json = ClientDataProcessor.loadKubernetesResource(requestParams);
					case K8sConstants.LOAD_K8S_ACCOUNTS -> json = ClientDataProcessor.loadKubernetesResourceAccount(requestParams);
					case K8sConstants.LOAD_K8S_SECRET_KEYS -> json = ClientDataProcessor.loadSecretKeysOfSecret(requestParams);
					case K8sConstants.SAVE_K8S_ACCOUNT_MAPPING -> json = ClientDataProcessor.saveMappingDetails(requestParams);
					case K8sConstants.CLEAR_K8S_ACCOUNT_MAPPING -> json = ClientDataProcessor.clearK8sAccountMapping(requestParams);
					case K8sConstants.SYNC_SECRETS -> json = ClientDataProcessor.syncSecretsFromCluster(requestParams);
					default -> {
					}
				}
			}
			
			// Only the download type takes the streaming path; every other type, unknown ones
			// included, is written as JSON text.
			if(K8sConstants.DOWNLOAD_CONFIG_FILE.equals(requestType)) {
				doFileDownload(json, httpResponse, response);
			}else {
				response.getWriter().write(json.toString());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		
	}


	/**
	 * Expects the handler's JSON to carry a boolean "success" and, on success, the file under
	 * FILE_INPUT_STREAM; a missing "success" makes getBoolean throw into the outer catch.
	 */
	private void doFileDownload(JSONObject json, HttpServletResponse httpResponse, ServletResponse response)
	{
		try {
			boolean isSuccess = json.getBoolean("success"); //No I18N
			String fileName = "pam360-config.yaml";
			if(isSuccess) {
				InputStream downloadStream = (InputStream) json.get(ClientConstants.FILE_INPUT_STREAM);
				ServletOutputStream outputStream = httpResponse.getOutputStream();
				
					try {
						if (downloadStream != null) {
							// Headers are set before any byte is written, while the response is
							// still uncommitted.
							httpResponse.setContentType("application/octet-stream");
							httpResponse.setHeader("Pragma", "public");
							httpResponse.setHeader("Cache-Control", "max-age=0");
							httpResponse.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
							
							byte[] buffer = new byte[4096];
							int bytesRead = -1;
			
							// Copies in 4096-byte chunks until read returns -1; a 10000-byte file
							// goes out as 4096, 4096 and 1808 bytes.
							while ((bytesRead = downloadStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, bytesRead);
							}
						}else {
							// The stream entry is removed before serialising, so the client
							// receives only the remaining fields.
							json.remove(ClientConstants.FILE_INPUT_STREAM);
							response.getWriter().write(json.toString());
						}
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "KubernetesServlet.doFileDownload -> Exception in file download ");
						LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					} finally {
						downloadStream.close();
						outputStream.close();
					}
			}else {
				// On failure the handler's JSON, minus the stream entry, is returned as text.
				json.remove(ClientConstants.FILE_INPUT_STREAM);
				response.getWriter().write(json.toString());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "KubernetesServlet.doFileDownload -> Exception in file download ");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	

	/**
	 * Builds the map handlers receive; by key, each parameter becomes a String array, a JSONArray,
	 * a JSONObject, or its first value as a String.
	 */
	private HashMap<String, Object> parse(HttpServletRequest request) throws Exception {
		HashMap<String, Object> parsedParameters = new HashMap<>();

		try {
			request.getParameterMap().forEach((key, values) -> {
				if (ARRAY_PARAMS.contains(key)) {
					// Array keys keep every value, read through AuthorizationUtil rather than from
					// the raw values.
					String[] valueArr = AuthorizationUtil.getParameterValues(request, key);
					parsedParameters.put(key, valueArr);

				} else if (JSON_ARRAY_PARAMS.contains(key)) {
					// Only the first value is parsed; malformed JSON throws out of the loop,
					// leaving only what was parsed so far.
					JSONArray jsonArray = new JSONArray(values[0]);
					parsedParameters.put(key, jsonArray);

				} else if (JSON_OBJECT_PARAMS.contains(key)) {
					JSONObject jsonObject = new JSONObject(values[0]);
					parsedParameters.put(key, jsonObject);

				} else {
					parsedParameters.put(key, values[0]);
				}
			});

			// Added after the parameters, so these entries replace any request parameters with the
			// same names.
			parsedParameters.put("userName", PasstrixliteUtil.getUserName(request));
			parsedParameters.put("ipAddress", ClientUtil.getRemoteHost(request));
			parsedParameters.put("userId", PersistenceHandler.getUserId(request).toString());

			// pmpcp is dropped so no handler receives it.
			parsedParameters.remove("pmpcp");
			return parsedParameters;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in parsing the request", ex);
			// Caller identity is still added on failure, so handlers get a partial map.
			parsedParameters.put("userName", PasstrixliteUtil.getUserName(request));
			parsedParameters.put("ipAddress", ClientUtil.getRemoteHost(request));
			parsedParameters.put("userId", PersistenceHandler.getUserId(request).toString());
			return parsedParameters;
		}
	}

	/**
	 * Keys whose values are all kept as an array.
	 */
	private static final List<String> ARRAY_PARAMS = Arrays.asList("emailList", "selUsers", "remUsers", "selUserGrps",
			"remUserGrps");

	private static final List<String> JSON_ARRAY_PARAMS = Arrays.asList(ClientConstants.SELECTED_SECRETS_AND_NAMESPACES);
	/**
	 * Keys whose first value is parsed as a JSON object; they equal K8S_MAPPING_JSON and
	 * K8S_DELETED_MAPPING_JSON.
	 */
	private static final List<String> JSON_OBJECT_PARAMS = Arrays.asList("mappingJson", "deletedMappingJson");
}
