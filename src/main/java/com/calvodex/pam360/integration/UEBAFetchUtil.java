/*
 * Builds the JSON reply for a UEBA audit fetch: it reads the paging parameters, asks AuditUtils
 * for matching audit records through getAuditJson and formats the result with the PMP API JSON
 * helpers. Every outcome, success or failure, is also recorded as a resource audit in the table
 * given by MSPUtil.getAuditTableName. getAuditJson turns its own exceptions into null, so getAudit
 * sees a failed lookup as a null map and not as an exception.
 */
package com.calvodex.pam360.integration;

import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.pam360.PAMAuditConstants;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class UEBAFetchUtil {

    private static final Logger LOG = Logger.getLogger(UEBAFetchUtil.class.getName());

    /**
     * Paging parameters are read only when isCount is false; for a count, the lookup gets size
     * null, fromValue 0 and lastAuditId null. Number-format errors in that parsing happen before
     * the try, so they reach the caller instead of producing an audited failure reply.
     */
    public static String getAudit(HttpServletRequest request, String auditType, long startTime, long endTime, boolean isCount) throws Exception {
        JSONArray auditTypeArray = new JSONArray();
        String operationName = "GET_AUDIT";
        String message = PMPAPIConstants.GET_AUDIT_SUCCESS_MESSAGE;
        String remoteHost = ClientUtil.getRemoteHost(request);
        String requestUrl = "";
        String auditTableName = MSPUtil.getAuditTableName();
        Long lastAuditId = null;

        Integer fromValue = 0;
        Integer size = null;

        if (!isCount) {
            String sizeParam = request.getParameter("size");
            if (sizeParam != null && !sizeParam.isEmpty()) {
                size = Integer.parseInt(URLDecoder.decode(sizeParam, "UTF-8"));
                // Size is capped at 1000 and defaults to 1000 when it is absent or empty. For
                // example, size=5000 becomes 1000 and size=250 stays 250.
                if (size > 1000) {
                    size = 1000;
                }
            } else {
                size = 1000;
            }

            // lastAuditId stays null unless it is supplied; it and fromValue are passed through to
            // AuditUtils unchanged.
            String lastAuditIdParam = request.getParameter("lastAuditId");
            if (lastAuditIdParam != null && !lastAuditIdParam.isEmpty()) {
                lastAuditId = Long.parseLong(URLDecoder.decode(lastAuditIdParam, "UTF-8"));
            }

            String fromValueParam = request.getParameter("fromValue");
            if (fromValueParam != null && !fromValueParam.isEmpty()) {
                fromValue = Integer.parseInt(URLDecoder.decode(fromValueParam, "UTF-8"));
            }

        }

        try {
            HashMap outputDataHash = new LinkedHashMap();
            outputDataHash = getAuditJson(auditType, startTime, endTime, fromValue, size, isCount, lastAuditId);

            // This branch fails when AuditUtils itself returns null, or when getAuditJson turns an
            // exception into null.
            if (outputDataHash != null) {
                // On success the fetch is audited with uebaAuditFetched, then the map is
                // serialised under operation GET_AUDIT with the success message.
                PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
                        I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                        I18NUserUtil.getMsg("java.AddAccountAction.NA"), remoteHost, PAMAuditConstants.uebaAuditFetched, I18NUtil.getMsg("java.integrations.UEBA.Audits_Fetched"),
                        null, null, auditTableName,
                        17, null);
                return PMPAPIJSONUtil.getInstance().iterateAndGetJSONResponse(operationName, outputDataHash, requestUrl, message, false);
            } else {
                PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
                        I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                        I18NUserUtil.getMsg("java.AddAccountAction.NA"), remoteHost, PAMAuditConstants.uebaAuditFetchFailed, I18NUtil.getMsg("java.integrations.UEBA.Audits_FetchFailed"),
                        null, null, auditTableName,
                        17, null);
                // This branch and the catch below produce the same failure audit and the same
                // GET_AUDIT_FAILURE_MESSAGE reply, so a null map and a thrown exception look
                // identical to the client.
                message = PMPAPIConstants.GET_AUDIT_FAILURE_MESSAGE;
                return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            }
        } catch (Exception ex) {
            // Reached when the auditing or JSON formatting above throws, because getAuditJson
            // catches its own exceptions.
            PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
                    I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                    I18NUserUtil.getMsg("java.AddAccountAction.NA"), remoteHost, PAMAuditConstants.uebaAuditFetchFailed, I18NUtil.getMsg("java.integrations.UEBA.Audits_FetchFailed"),
                    null, null, auditTableName,
                    17, null);
            LOG.severe("Exception in getAudit : " + ex.getStackTrace());
            message = PMPAPIConstants.GET_AUDIT_FAILURE_MESSAGE;
            return PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        }
    }

    /**
     * Any exception here is logged and null is returned, so a failed lookup reaches
     * getAudit as a failure that is audited and reported as failed.
     */
    private static HashMap getAuditJson(String auditType, Long startTime, Long endTime, Integer fromValue, Integer size, boolean isCount, Long lastAuditId) {
        HashMap outputDataHash = new LinkedHashMap();
        try {
            // Arguments are placed by position: fromValue and size first, auditType fourth,
            // lastAuditId sixth, then startTime, endTime and isCount, with null in the other three
            // slots.
            outputDataHash = AuditUtils.getAuditJson(fromValue, size, null, auditType, null, lastAuditId, null, startTime, endTime, isCount);
        } catch (Exception ex) {
            LOG.severe("Exception in getAuditJson  : " + ex.getStackTrace());
            return null;
        }
        return outputDataHash;
    }

}
