// Stand-in for com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils, a class of the host server that no registry serves: only the members this module calls.
// Gateways are rows of AppGatewayServerDetails (a new one pending verification and inactive, with a one-time password in AppGatewayServerConfiguration);
// a gateway reached through a landing server has its resource and account in Ptrx_AppGatewayConnectionResMapping.
package com.adventnet.passtrix.appgateway.probe;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.appgateway.cli.admin.AgPersistence;
import com.calvodex.appgateway.cli.components.probe.AgServerAPI;
import com.calvodex.appgateway.cli.components.probe.AgServerUtils;
import com.calvodex.appgateway.cli.components.versioning.AgCLIVersioning;
import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class AppGatewayServerUtils {
    public static boolean getAppGatewayConnectedStatus(Long gatewayId) {
        return AgServerUtils.getConnectedGatewayIds().contains(gatewayId);
    }

    public static boolean isGatewayEnabled(Long gatewayId) {
        return Boolean.TRUE.equals(AgPersistence.value("SELECT ISENABLED FROM AppGatewayServerDetails WHERE SERVERID = ?", gatewayId));
    }

    /** A gateway can be switched on and off once it is verified. */
    public static boolean isToggleEnabled(Long gatewayId) {
        return AgServerAPI.getServerState(gatewayId) != AgServerState.PENDING_VERIFICATION;
    }

    /** Whether the gateway the resource is mapped with is disabled (AppGatewayServerDetails.ISENABLED false). */
    public static boolean isGatewayDisabled(Long resourceId) throws DataAccessException {
        Long gatewayId = AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId);
        return gatewayId != null && Boolean.FALSE.equals(PersistenceHandler.getObjects("AppGatewayServerDetails", "SERVERID", gatewayId).getFirstValue("AppGatewayServerDetails", "ISENABLED"));
    }

    /** The gateways' shared key (Ptrx_Configuration APPGATEWAY_ENC_KEY, encrypted), made on first use. */
    public static String getAppGatewayEncKey() {
        AgPersistence.update("INSERT INTO Ptrx_Configuration (CONFKEY, CONFVALUE) VALUES ('APPGATEWAY_ENC_KEY', ?) ON CONFLICT DO NOTHING", PasstrixCryptoUtil.encrypt(MSPUtil.getRandomToken()));
        return PMPUtils.getConfiguration("APPGATEWAY_ENC_KEY");
    }

    /** The port gateways reach the engine's web socket on (setting appgateway.wss.port; 1212, the port AppGatewayConnector gives gateways). */
    public static String getWssPort() {
        return System.getProperty("appgateway.wss.port", "1212");
    }

    /** gatewayName, hostName, description, productHostName (this server's name by default), osType; resId and accId for a landing-server connection. */
    public static JSONObject addNewServerDetails(HttpServletRequest request) {
        return save(request, null);
    }

    /** gatewayId and the fields of addNewServerDetails. */
    public static JSONObject editServerDetails(HttpServletRequest request) {
        return save(request, Long.valueOf(request.getParameter("gatewayId")));
    }

    private static JSONObject save(HttpServletRequest request, Long gatewayId) {
        String name = request.getParameter("gatewayName"), host = request.getParameter("hostName"), pamHost = request.getParameter("productHostName");
        if (!MSPUtil.isValid(name) || !MSPUtil.isValid(host)) {
            return new JSONObject().put("status", false).put("message", I18NUserUtil.getMsg("java.application_gateway.name_host_required"));
        }
        pamHost = MSPUtil.isValid(pamHost) ? pamHost : ClientUtil.getServerName();
        if (gatewayId == null) {
            gatewayId = (Long) AgPersistence.value("INSERT INTO AppGatewayServerDetails (SERVERNAME, HOSTNAME, DESCRIPTION, PAMHOSTNAME, OSTYPE, STATUS, ISENABLED, ISCONNECTED, VERSION)"
                    + " VALUES (?, ?, ?, ?, ?, ?, false, false, ?) RETURNING SERVERID", name, host, request.getParameter("description"), pamHost, request.getParameter("osType"),
                    (long) AgServerState.PENDING_VERIFICATION.get(), AgCLIVersioning.getVersion());
            AgPersistence.update("INSERT INTO AppGatewayServerConfiguration (SERVERID, OTP) VALUES (?, ?)", gatewayId, MSPUtil.getRandomToken());
        } else if (AgPersistence.update("UPDATE AppGatewayServerDetails SET SERVERNAME = ?, HOSTNAME = ?, DESCRIPTION = ?, PAMHOSTNAME = ? WHERE SERVERID = ?",
                name, host, request.getParameter("description"), pamHost, gatewayId) == 0) {
            return new JSONObject().put("status", false).put("message", "No application gateway " + gatewayId);
        }
        AgPersistence.update("DELETE FROM Ptrx_AppGatewayConnectionResMapping WHERE GATEWAYID = ?", gatewayId);
        if (MSPUtil.isValid(request.getParameter("resId")) && MSPUtil.isValid(request.getParameter("accId"))) {
            AgPersistence.update("INSERT INTO Ptrx_AppGatewayConnectionResMapping (GATEWAYID, RESOURCEID, ACCOUNTID) VALUES (?, ?, ?)", gatewayId,
                    Long.valueOf(request.getParameter("resId")), Long.valueOf(request.getParameter("accId")));
        }
        return new JSONObject().put("status", true).put("gatewayId", gatewayId).put("message", I18NUserUtil.getMsg("java.application_gateway.saved_successfully"));
    }

    /** gatewayId -> {gatewayId, connected, state (AgServerState text), isActive}. */
    public static JSONObject getAppGatewayStatus(HttpServletRequest request) {
        long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
        return new JSONObject().put("gatewayId", gatewayId).put("connected", getAppGatewayConnectedStatus(gatewayId))
                .put("state", AgServerState.getString(AgServerAPI.getServerState(gatewayId).get())).put("isActive", isGatewayEnabled(gatewayId));
    }
}
