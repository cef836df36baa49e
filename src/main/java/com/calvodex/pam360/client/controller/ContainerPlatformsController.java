/*
 * Serves the JSON models for the container-platform and Kubernetes views. getModelAsJSON reads the
 * view name from the ViewContext and flattens the request into a map with parse. It hands that map
 * to the matching builder, or, for the top-level ContainerPlatforms view, the raw request. The
 * CSRF cookie value is stored under pmpcp on whatever object comes back, so every response carries
 * it.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.pam360.containerplatforms.ContainerPlatformClientUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.client.ClientUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ContainerPlatformsController extends DefaultViewController {

	private static final Logger LOGGER = Logger.getLogger(ContainerPlatformsController.class.getName());

	/**
	 * Parameters listed here keep all their values in the parsed map; every other parameter keeps
	 * only its first value.
	 */
	private static final List<String> ARRAY_PARAMS = Arrays.asList("ACCOUNTID");


	/**
	 * Flattens the request parameters, then adds userName, ipAddress and userId after the loop, so
	 * these always override request parameters of the same name. For example,
	 * ACCOUNTID=5&ACCOUNTID=7&clusterId=3&clusterId=4 gives ACCOUNTID as the array from
	 * AuthorizationUtil and clusterId as "3".
	 */
	protected static HashMap<String, Object> parse(HttpServletRequest request) throws Exception {
		HashMap<String, Object> parsedParameters = new HashMap<>();
		try {
			request.getParameterMap().forEach((key, values) -> {
				if (ARRAY_PARAMS.contains(key)) {
					String[] valueArr = AuthorizationUtil.getParameterValues(request, key);
					parsedParameters.put(key, valueArr);
				} else {
					parsedParameters.put(key, values[0]);
				}
			});
			parsedParameters.put("userName", PasstrixliteUtil.getUserName(request));
			parsedParameters.put("ipAddress", ClientUtil.getRemoteHost(request));
			parsedParameters.put("userId", PersistenceHandler.getUserId(request).toString());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in parsing the request", ex);
			parsedParameters.put("userName", PasstrixliteUtil.getUserName(request));
			parsedParameters.put("ipAddress", ClientUtil.getRemoteHost(request));
			parsedParameters.put("userId", PersistenceHandler.getUserId(request).toString());

		}
		return parsedParameters;
	}

	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		JSONObject clientDetailsJson = new JSONObject();
		String pmpcp = SecurityUtil.getCSRFCookie(request);
		clientDetailsJson.put("pmpcp", pmpcp);
		HashMap<String, Object> requestParams = parse(request);
		// A view name matching no case returns the initial object, holding only pmpcp, and the
		// parsed map goes unused.
		switch (viewName) {
			case "ContainerPlatforms":
				clientDetailsJson = ContainerPlatformClientUtil.loadContainerPlatformView(request);
				break;

			case "KubernetesLayout":
				clientDetailsJson = ClientUtils.loadKubernetesView(requestParams);
				break;

			case "TestKubernetesCluster":
				clientDetailsJson = ClientUtils.testKubernetesCluster(requestParams);
				break;

			case "ListNamespacesAndSecrets":
				clientDetailsJson = ClientUtils.listNamespaceWithSecrets(requestParams);
				break;

			case "DeleteCluster":
				clientDetailsJson = ClientUtils.loadDeleteClusterView(requestParams);
				break;

			case "ViewNamespaceAndClusters":
				clientDetailsJson = ClientUtils.loadNamespaceAndSecrets(requestParams);
				break;
			case "AddSecretMapping":
				clientDetailsJson = ClientUtils.loadSecretMappingView(requestParams);
				break;
			case "ShowK8sResourceMapping":
						clientDetailsJson =ClientUtils.loadK8AccountsResourceMapping(requestParams);
		}
		// Each matched case replaces clientDetailsJson, dropping the pmpcp put earlier, so it is
		// added again here.
		clientDetailsJson.put("pmpcp", pmpcp);
		return clientDetailsJson;
	}

}
