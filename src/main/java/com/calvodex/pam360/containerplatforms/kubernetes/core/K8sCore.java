/*
 * Tests and reads a Kubernetes cluster over its REST API with a bearer service token, and lists,
 * fetches and replaces secrets there. testK8sConnections runs a host check, a health check and a
 * secret-list check, each only after the one before it passes. getAllNamespaces feeds
 * fetchAndLoadAllSecrets, which marks namespaces and secrets as selected against the saved list
 * from KubernetesUtils. Every API request goes through doGetAPICall or doPostAPICall, which return
 * a uniform {success, kubeResponseJson[, message]} object instead of throwing.
 */
package com.calvodex.pam360.containerplatforms.kubernetes.core;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.ProxyServerUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.K8sConstants;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.StreamSupport;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class K8sCore {
	
	private static final Logger LOGGER = Logger.getLogger(K8sCore.class.getName());

	/**
	 * Namespaces dropped from getAllNamespaces, so their secrets are never listed by
	 * fetchAndLoadAllSecrets.
	 */
	private static final List<String> SKIP_NAMESPACES = Arrays.asList("kube-node-lease", "kube-public", "kube-system");
	private static final List<String> SKIP_SECRET_TYPE = Arrays.asList("kubernetes.io/service-account-token");

	/**
	 * Expects "hostName" (scheme, host and port, no trailing path) and "serviceToken". A missing
	 * key throws inside the try, which gives the failure result with no testClusterJson.
	 */
	public static JSONObject testK8sConnections(JSONObject paramsJson) {
		// { "hostName": "https://xxx.xxx.xxx.xxx:6443", "serviceToken":
		// "<service-token>"}
		JSONObject resultJson = new JSONObject();
		try {
			boolean isClusterAccessible = false;
			boolean ableToFetchSecrets = false;
			boolean isHostAccessible = doHostCheck(paramsJson.getString("hostName"));
			// The checks run in sequence, so a failed earlier check leaves the later flags false.
			// For example, a reachable host whose /healthz fails gives hostCheck true, healthCheck
			// false, secretFetch false and success false.
			if (isHostAccessible) {
				isClusterAccessible = doHealthCheck(paramsJson);
			}
			if (isClusterAccessible) {
				ableToFetchSecrets = doSecretFetchCheck(paramsJson);
			}

			JSONObject testResultJson = new JSONObject().put("hostCheck", isHostAccessible)
					.put("healthCheck", isClusterAccessible).put("secretFetch", ableToFetchSecrets);

			// The overall result is true only when all three checks pass. The message key set next
			// does not depend on it.
			resultJson.put("success", (isHostAccessible && isClusterAccessible && ableToFetchSecrets));
			resultJson.put("message", I18NUserUtil
					.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Test_Success", new Object[0]));
			resultJson.put("testClusterJson", testResultJson);
		} catch (Exception exce) {
			LOGGER.log(Level.SEVERE, exce.getMessage(), exce);
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil
					.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Test_Failed", new Object[0]));
		}
		return resultJson;
	}

	/**
	 * Only opens the connection, which for HTTPS includes the TLS handshake, and sends no request.
	 * Any failure (bad URL, DNS, refused connection, rejected certificate) is logged and reported
	 * as false.
	 */
	private static boolean doHostCheck(String hostName) {
		try {
			HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(new URL(hostName));
			connection.connect();
			return true;
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (ConnectException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (SSLException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (MalformedURLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Uses the healthz mode of doGetAPICall, where success depends on the body being exactly "ok"
	 * and not on the status code.
	 */
	private static boolean doHealthCheck(JSONObject paramsJson) {
		String healthAPI = paramsJson.getString("hostName") + "/healthz";
		String serviceToken = paramsJson.getString("serviceToken");
		try {
			JSONObject resultObj = doGetAPICall(healthAPI, serviceToken, true);
			return (boolean) resultObj.get("success");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Lists secrets across all namespaces. A 2xx or 3xx status counts as success, so a token
	 * without cluster-wide list rights fails this check even when /healthz passes.
	 */
	private static boolean doSecretFetchCheck(JSONObject paramsJson) {
		String secretsCheckAPI = paramsJson.getString("hostName") + "/api/v1/secrets";
		String serviceToken = paramsJson.getString("serviceToken");
		try {
			JSONObject resultObj = doGetAPICall(secretsCheckAPI, serviceToken);
			return (boolean) resultObj.get("success");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns namespace names, not objects. If the call fails, kubeResponseJson is an empty object
	 * with no "items", so the result is an empty array. Example: items default, kube-system, apps
	 * gives ["default","apps"].
	 */
	protected static JSONArray getAllNamespaces(JSONObject clusterJson) {
		JSONArray parsedNamespaceArray = new JSONArray();
		String secretsCheckAPI = clusterJson.getString("hostName") + "/api/v1/namespaces";
		String serviceToken = clusterJson.getString("serviceToken");
		// doGetAPICall always puts kubeResponseJson on non-healthz calls, including the failure
		// path, so the getJSONObject below does not throw on a failed fetch.
		JSONObject resultObj = doGetAPICall(secretsCheckAPI, serviceToken);
		JSONObject namespaceResponseJson = resultObj.getJSONObject("kubeResponseJson");
		boolean isFetchSuccess = resultObj.getBoolean("success");
		if (isFetchSuccess && namespaceResponseJson.has("items")) {
			JSONArray secretsResponseArray = namespaceResponseJson.getJSONArray("items");
			Iterator namespaceItr = secretsResponseArray.iterator();
			if (!secretsResponseArray.isEmpty()) {
				StreamSupport.stream(((Iterable<Object>) () -> namespaceItr).spliterator(), false)
						.forEach(namespaceJson -> {
							String namespaceName = ((JSONObject) namespaceJson).getJSONObject("metadata")
									.getString("name");
							if (!SKIP_NAMESPACES.contains(namespaceName)) {
								parsedNamespaceArray.put(namespaceName);
							}
						});
			}
		}
		return parsedNamespaceArray;
	}

	/**
	 * Produces [{namespace, isSelected, secrets:[{secretName, isSelected}]}]. This costs one
	 * secrets request and one saved-data lookup per namespace. clusterJson must also carry
	 * "clusterId", or getLong throws out of the stream.
	 */
	protected static JSONArray fetchAndLoadAllSecrets(JSONObject clusterJson) {
		JSONArray secretsWithNamespace = new JSONArray();
		JSONArray namespaceArray = getAllNamespaces(clusterJson);
		if (!namespaceArray.isEmpty()) {
			Iterator namespaceItr = namespaceArray.iterator();
			StreamSupport.stream(((Iterable<Object>) () -> namespaceItr).spliterator(), false)
					.forEach(namespaceName -> {
						// The namespace name is substituted into the constant's %NAME_SPACE_NAME%
						// placeholder and appended to the host.
						String getSecretsFromNamespaceAPI = clusterJson.getString("hostName")
								+ K8sConstants.kubernetes_Get_All_Secrets_From_A_Namespace_Api
										.replace("%NAME_SPACE_NAME%", (String) namespaceName);
						String serviceToken = clusterJson.getString("serviceToken");
						Long clusterId = clusterJson.getLong("clusterId");
						JSONArray secretsArray = getSecretFromANamespace(getSecretsFromNamespaceAPI, serviceToken);
						JSONObject namespaceSecretsJson = new JSONObject();
						namespaceSecretsJson.put("namespace", namespaceName);
						ArrayList savedSecretsList = (ArrayList) KubernetesUtils
								.loadSavedNamespaceAndSecrets((String) namespaceName, clusterId);
						// A namespace counts as selected when any secret of it was saved for this
						// cluster, whether or not that secret still exists in the cluster.
						namespaceSecretsJson.put("isSelected", (!savedSecretsList.isEmpty() ? true : false));
						JSONArray parsedSecretsArray = getSecretNames(secretsArray, savedSecretsList);
						// Namespaces with no listable secrets are left out entirely, including one
						// whose only secret is the skipped pam360-secret in default.
						if (parsedSecretsArray.length() > 0) {
							namespaceSecretsJson.put("secrets", parsedSecretsArray);
							secretsWithNamespace.put(namespaceSecretsJson);
						}
					});
		}
		return secretsWithNamespace;
	}

	/**
	 * Returns the raw secret objects from "items". A failed request and an empty namespace both
	 * give an empty array, so callers cannot tell them apart.
	 */
	private static JSONArray getSecretFromANamespace(String secretAPI, String serviceToken) {
		JSONObject resultObj = doGetAPICall(secretAPI, serviceToken);
		boolean isFetchSuccess = resultObj.getBoolean("success");
		if (isFetchSuccess) {
			JSONObject responseJson = resultObj.getJSONObject("kubeResponseJson");
			if (responseJson.has("items")) {
				return responseJson.getJSONArray("items");
			}
		}
		return new JSONArray();
	}

	/**
	 * Reads metadata.name and metadata.namespace from each item and pairs each name with whether
	 * it appears in the saved list. Example: secrets a and b with saved [b] give
	 * [{a,false},{b,true}].
	 */
	private static JSONArray getSecretNames(JSONArray secretsArray, ArrayList savedSecretsList) {
		JSONArray parsedArray = new JSONArray();
		Iterator appNameItr = secretsArray.iterator();
		StreamSupport.stream(((Iterable<Object>) () -> appNameItr).spliterator(), false).forEach(
				secretJson -> {
					String secretName = ((JSONObject) secretJson).getJSONObject("metadata").getString("name");
					String namespaceName = ((JSONObject) secretJson).getJSONObject("metadata").getString("namespace");
					// Leaves out only the product's own secret in the default namespace
					if (!"pam360-secret".equals(secretName) || !"default".equals(namespaceName)) {
						JSONObject parsedSecretsJson = new JSONObject();
						parsedSecretsJson.put("secretName", secretName);
						// Matching is by secret name alone. The saved list is already scoped to
						// one namespace and cluster by the caller.
						parsedSecretsJson.put("isSelected", (savedSecretsList.contains(secretName) ? true : false));
						parsedArray.put(parsedSecretsJson);
					}
				});
		return parsedArray;
	}

	/**
	 * Fills both placeholders of the single-secret path and returns the full secret object on
	 * success. On failure it logs the Kubernetes error body and returns an empty object, which
	 * callers must treat as "not found or not readable".
	 */
	protected static JSONObject fetchSecretFromNamespace(String namespaceName, String secretName,
			JSONObject clusterDetails) {
		String getSecretFromNamespaceAPI = clusterDetails.getString("hostName")
				+ K8sConstants.kubernetes_Get_A_Secrets_From_A_Namespace_Api.replace("%NAME_SPACE_NAME%", namespaceName)
						.replace("%SECRET_NAME%", secretName);
		String serviceToken = clusterDetails.getString("serviceToken");
		LOGGER.log(Level.FINEST, "K8sCore.fetchSecretFromNamespace -> getSecretFromNamespaceAPI = {0}",
				getSecretFromNamespaceAPI);
		JSONObject resultObj = doGetAPICall(getSecretFromNamespaceAPI, serviceToken);
		if (resultObj.getBoolean("success")) {
			return resultObj.getJSONObject("kubeResponseJson");
		} else {
			LOGGER.log(Level.SEVERE, "K8sCore.fetchSecretFromNamespace -> resultObj = "
					+ resultObj.getJSONObject("kubeResponseJson"));
			return new JSONObject();
		}
	}

	/**
	 * Loads host and token from stored cluster details by id. It then sends secretJson to the same
	 * single-secret path used for reading, so the body must name that secret. Returns the object
	 * Kubernetes sends back, or an empty object on failure.
	 */
	protected static JSONObject updateSecretIntoNamespace(String namespaceName, String secretName, Long clusterId,
			JSONObject secretJson) {
		JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
		String updateSecretIntoNamespaceAPI = clusterDetails.getString("hostName")
				+ K8sConstants.kubernetes_Get_A_Secrets_From_A_Namespace_Api.replace("%NAME_SPACE_NAME%", namespaceName)
						.replace("%SECRET_NAME%", secretName);
		String serviceToken = clusterDetails.getString("serviceToken");
		LOGGER.log(Level.FINEST, "K8sCore.updateSecretIntoNamespace -> updateSecretIntoNamespaceAPI = "+updateSecretIntoNamespaceAPI);
		JSONObject resultObj = doPostAPICall(updateSecretIntoNamespaceAPI, serviceToken, secretJson);
		if (resultObj.getBoolean("success")) {
			return resultObj.getJSONObject("kubeResponseJson");
		}
		else {
			LOGGER.log(Level.SEVERE, "K8sCore.updateSecretIntoNamespace -> resultObj = "
					+ resultObj.getJSONObject("kubeResponseJson"));
			return new JSONObject();
		}
	}
	
	/**
	 * Default for every caller except the health check: the body is parsed as JSON.
	 */
	private static JSONObject doGetAPICall(String requestUrl, String serviceToken) {
		return doGetAPICall(requestUrl, serviceToken, false);
	}

	/**
	 * statusCode starts at 500 so it has a failure value if the request never completes. Statuses
	 * of 400 and above read the error stream, which lets the Kubernetes error body reach
	 * kubeResponseJson.
	 */
	private static JSONObject doGetAPICall(String requestUrl, String serviceToken, boolean isHealthz) {
		JSONObject resultJson = new JSONObject();
		JSONParser jsonParser = new JSONParser();
		int statusCode = 500;
		try {
			URL apiUrl = new URL(requestUrl);
			HttpsURLConnection httpsConnection = ProxyServerUtil.getHTTPSURLConnection(apiUrl);
			httpsConnection.setRequestProperty("Authorization", "Bearer " + serviceToken);
			statusCode = httpsConnection.getResponseCode();
			BufferedReader reader;
			if (statusCode >= 400) {
				reader = new BufferedReader(new InputStreamReader(httpsConnection.getErrorStream(), StandardCharsets.UTF_8));
			} else {
				reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream(), StandardCharsets.UTF_8));
			}
			// The health endpoint answers with plain text, so the lines are joined without
			// separators and compared to "ok". Any other body is parsed as JSON; a non-JSON body
			// throws and lands in the catch with success false.
			if (isHealthz) {
				String line = "";
				StringBuilder responseBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					responseBuilder.append(line);
				}
				if ("ok".equals(responseBuilder.toString())) {
					resultJson.put("success", true);
				} else {
					Object parsedObj = jsonParser.parse(responseBuilder.toString());
					org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) parsedObj;
					resultJson.put("kubeResponseJson", new JSONObject(responseJson.toJSONString()));
					resultJson.put("success", false);
				}
			} else {
				// The body is parsed with json-simple and re-read into org.json through its string
				// form. A top-level array or non-JSON body fails the cast or parse and falls to
				// the catch.
				Object parsedObj = jsonParser.parse(reader);
				org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) parsedObj;
				resultJson.put("kubeResponseJson", new JSONObject(responseJson.toJSONString()));
				// 2xx and 3xx count as success. A 3xx is not followed here; its body is parsed
				// like any other.
				resultJson.put("success", (statusCode >= 200 && statusCode < 400 ? true : false));
			}
		} catch (Exception exce) {
			LOGGER.log(Level.SEVERE, exce.getMessage());
			LOGGER.log(Level.SEVERE, "K8sCore.doGetAPICall -> Failed to get the details from API");
			resultJson.put("kubeResponseJson", new JSONObject());
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil
					.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing", new Object[0]));
		}
		return resultJson;
	}
	
	/**
	 * Sends a JSON body with method PUT and the same result contract as doGetAPICall. Callers
	 * check "success" and read kubeResponseJson.
	 */
	private static JSONObject doPostAPICall(String requestUrl, String serviceToken, JSONObject secretJson) {
		JSONObject resultJson = new JSONObject();
		int statusCode = 500;
		try {
			URL apiUrl = new URL(requestUrl);
			HttpsURLConnection httpsConnection = ProxyServerUtil.getHTTPSURLConnection(apiUrl);
			httpsConnection.setRequestProperty("Authorization", "Bearer " + serviceToken);
			httpsConnection.setDoInput(true);
			// Output must be enabled before getOutputStream can be used to write the body.
			httpsConnection.setDoOutput(true);
			httpsConnection.setRequestMethod("PUT");
			httpsConnection.setRequestProperty("Accept", "application/json");
			httpsConnection.setRequestProperty("Content-Type", "application/json");
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpsConnection.getOutputStream(), StandardCharsets.UTF_8));
			writer.write(secretJson.toString());
			// Closing the writer flushes the body. It must finish before getResponseCode, which
			// completes the request and reads the reply.
			writer.close();
			statusCode = httpsConnection.getResponseCode();
			BufferedReader reader;
			if (statusCode >= 400) {
				reader = new BufferedReader(new InputStreamReader(httpsConnection.getErrorStream(), StandardCharsets.UTF_8));
			} else {
				reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream(), StandardCharsets.UTF_8));
			}
			JSONParser jsonParser = new JSONParser();
			Object parsedObj = jsonParser.parse(reader);
			org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) parsedObj;
			resultJson.put("kubeResponseJson", new JSONObject(responseJson.toJSONString()));
			// As with reads, the Kubernetes response body is kept on both success and failure, so
			// callers can log the error details returned for a rejected update.
			resultJson.put("success", (statusCode >= 200 && statusCode < 400 ? true : false));
		} catch (Exception exce) {
			LOGGER.log(Level.SEVERE, exce.getMessage());
			LOGGER.log(Level.SEVERE, "K8sCore.doPostAPICall -> Failed to get the details from API");
			resultJson.put("kubeResponseJson", new JSONObject());
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil
					.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing", new Object[0]));
		}
		return resultJson;
	}
}
