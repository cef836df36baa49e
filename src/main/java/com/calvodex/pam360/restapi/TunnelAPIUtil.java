/*
 * Opens SSH connections and runs local port forwards ("tunnels") through them, keeping the live
 * objects in static in-memory maps and recording each connection as a PAM_SSHMapping row whose
 * generated SSHID keys those maps. A caller first gets an SSHID from establishSSHConnection, which
 * reuses a live connection for the same resource and account, and then calls createTunnel to bind
 * a local port forwarded through that connection to a target resource. destroyTunnel stops one
 * forward and, once the connection carries no tunnels, closes it through disconnectSSHConnection.
 * Ports are taken from and given back to HandshakeManager's pool, and every method that touches
 * the shared maps is synchronized on the class.
 */
package com.calvodex.pam360.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.action.HandshakeManager;
import com.adventnet.passtrix.client.util.SQLPasswordUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.SshShellUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.remoteconnect.RemoteConnectProxyUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshClientConnector;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.ForwardingClient;
import com.sshtools.net.SocketTransport;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TunnelAPIUtil {

    private static Logger logger = java.util.logging.Logger.getLogger(TunnelAPIUtil.class.getName());
    /**
     * Authenticated clients by SSHID; an entry is added only after ssh.isAuthenticated() succeeds,
     * so a present key means a connection was once logged in, though it may have dropped since.
     */
    private static HashMap<Long,SshClient>  sshClientHashmap = new HashMap();
    /**
     * Per SSHID, local port to target resource id; an empty map is stored when the connection is
     * stored, and its emptiness decides whether disconnectSSHConnection may close the connection.
     */
    private static HashMap<Long,HashMap<Integer, Long>> tunnelPorts = new HashMap();
    /**
     * Reverse lookups by local port (target resource here, creating user and owning SSHID below);
     * createTunnel fills them together with tunnelPortForwardingMap, and destroyTunnel and
     * disconnectSSHConnectionForcefully clear them together.
     */
    private static HashMap<Integer, Long> tunnelPortResourceHashMap = new HashMap();
    private static HashMap<Integer, Long> tunnelPortUserHashMap = new HashMap();
    private static HashMap<Integer, Long> tunnelPortSshIdMap = new HashMap();
    /**
     * One ForwardingClient per local port; its size is the count of live tunnels across all
     * connections that createTunnel checks against the limit.
     */
    private static HashMap<Integer, ForwardingClient> tunnelPortForwardingMap =new HashMap();


    /**
     * Returns a map with RESULT, MESSAGE and, on success, SSHID. For clientType 19 the host
     * actually connected to is replaced by the first hop of the landing server chain, or by the
     * configured remote connect proxy when no landing server applies, before the reuse check and
     * login.
     */
    public static synchronized HashMap establishSSHConnection(Long resourceId, Long accountId, String password, Long userId,int clientType, String protocol, String accountName) throws Exception{
        HashMap output = new HashMap();
        String message="";
        // RESULT starts false, so every early return except the reuse path reports failure.
        output.put("RESULT",false);
        boolean isLandingServer = false;
        if (clientType==19){
            Long landingServerId= LandingServerUtils.getAssociatedLandingServerId(resourceId);
            // Both null and 0 mean the resource has no landing server.
            if (landingServerId!=null && landingServerId!=0) {
                JSONArray landingServerSequence = LandingServerUtils.getLandingServerSequence(resourceId, accountId, landingServerId, null, null);
                if (landingServerSequence != null && !landingServerSequence.isEmpty()) {
                    // Only the first hop (RESOURCEID1, ACCOUNTID1) is connected here; later hops
                    // in the sequence are not used by this method.
                    JSONObject landingServer = landingServerSequence.getJSONObject(0);
                    resourceId = landingServer.getLong("RESOURCEID1");
                    accountId = landingServer.getLong("ACCOUNTID1");
                    isLandingServer = true;
                    logger.log(Level.FINEST,"Landing server is enabled for the resource"+ResourceUtils.getDNSName(resourceId));
                }
            }
            // A resource that is itself a landing server is connected to directly rather than
            // through the proxy.
            if (!isLandingServer && LandingServerUtils.isLandingServerResource(resourceId)) {
                isLandingServer = true;
            }
            // Without a landing server, the tunnel goes through the configured remote connect proxy
            if (!isLandingServer) {
                try {
                    JSONObject proxyIdsjson = RemoteConnectProxyUtil.getConfiguredProxyResourceIdAccountId();
                    resourceId = proxyIdsjson.getLong("RESOURCEID");
                    accountId = proxyIdsjson.getLong("ACCOUNTID");
                    // The proxy lookup reports -1 when no proxy is configured; SSHID -1 is
                    // returned so the caller gets no usable connection id.
                    if (resourceId == -1 || accountId == -1) {
                        message = I18N.getMsg("java.remote_connect_proxy.not_configured");
                        output.put("MESSAGE", message);
                        output.put("RESULT",false);
                        output.put("SSHID",-1);
                        return output;

                    }
                }catch(Exception ex){
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    // The exception text is appended to the localized prefix, and RESULT stays
                    // false.
                    output.put("MESSAGE", I18N.getMsg("java.restapi.tunnel.connection_failed")+ ex.getMessage());
                    return output;
                }
            }
        }
        // A connection of a logged-in user's own account (-1) is not reused: its login may be another's.
        Long sshId=accountId==-1?null:isSSHConnectionEstablished(resourceId,accountId);
        // A non-null id always has a client in sshClientHashmap, because
        // isSSHConnectionEstablished deletes rows that lack one and returns null for them.
        if(sshId!=null){
            SshClient sshObj=sshClientHashmap.get(sshId);
            if(sshObj.isConnected()) {
                message = I18N.getMsg("java.restapi.tunnel.connection_already_established");
                logger.log(Level.FINEST, message);
                output.put("MESSAGE", message);
                output.put("RESULT", true);
                output.put("SSHID", sshId);
                return output;
            }
            else{
                // A dropped client is torn down with its tunnels and row, and a new connection is
                // then opened below; if teardown fails, its text is returned with RESULT still
                // false.
                message=disconnectSSHConnectionForcefully(userId,sshId);
                logger.log(Level.FINEST,message);
                // disconnectSSHConnectionForcefully returns "SUCCESS" or the text of the exception
                // it caught.
                if(!"SUCCESS".equals(message)){
                    output.put("MESSAGE",message);
                    return output;
                }
            }
        }

        String dnsName = ResourceUtils.getDNSName(resourceId);
        // The logged-in user's own account (-1) logs in with the given name and password, a stored account with its own.
        if (accountId != -1) {
            accountName = PMPUtils.getAccountName(accountId);
            password=PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accountId));
        }

        // A Windows domain account logs in as DOMAIN\name, for example domain CORP and account
        // admin give CORP\admin.
        if(isDomainAccount(accountId)){
            String domainName = getDomainNameFromDomainAccount(accountId);
            if(domainName!=null) {
                accountName = domainName + "\\" + accountName;
            }
        }
        // The port is the SSH port configured for the host actually connected to, which may be the
        // landing server or proxy.
        int port =PMPUtils.getSSHPort(resourceId.toString());
        try {
            SshConnector connector = SshConnector.createInstance();
            // Encrypt-then-MAC algorithms are offered or withheld according to the product
            // setting.
            if(SshShellUtils.isETMEnable()) {
                ((Ssh2Context)connector.getContext(SshConnector.SSH2)).enableETM();
            }
            else {
                ((Ssh2Context)connector.getContext(SshConnector.SSH2)).disableETM();
            }


            // Connect to a SSH server
            SshClient ssh = connector.connect(new SocketTransport(dnsName, port),
                    accountName);
            // Initialise the password authentication
            PasswordAuthentication pwd = new PasswordAuthentication();
            pwd.setPassword(password);
            // Authenticate the user
            ssh.authenticate(pwd);
            // A row and SSHID are created only after a successful login, so a failed login leaves
            // no PAM_SSHMapping row and no map entries.
            if (ssh.isAuthenticated()) {
                // createSSHID persists the row and returns its generated key, which then keys both
                // sshClientHashmap and tunnelPorts.
                sshId=createSSHID(resourceId,accountId);
                sshClientHashmap.put(sshId,ssh);
                tunnelPorts.put(sshId,new HashMap());
                message = I18N.getMsg("java.restapi.tunnel.connection_established");
                output.put("SSHID", sshId);
                output.put("MESSAGE", message);
                output.put("RESULT",true);
            } else {
                logger.log(Level.SEVERE, I18N.getMsg("java.restapi.tunnel.authentication_failure"));
                message = I18N.getMsg("java.restapi.tunnel.authentication_failure");
                output.put("MESSAGE", message);
            }
        }catch(Exception e){
            // Connect and login errors are caught here; the message carries the exception text and
            // RESULT stays false.
            logger.log(Level.SEVERE, I18N.getMsg("java.restapi.tunnel.connection_failed"), e);
            message=I18N.getMsg("java.restapi.tunnel.connection_failed") +e.getMessage();
            output.put("MESSAGE",message);
        }

        return output;
    }



    /**
     * Returns "SUCCESS" both when the connection is closed and when it is left open because
     * tunnels still use it; otherwise it returns a localized reason, either no row for the SSHID
     * or the user lacks read-only access.
     */
    public static synchronized String disconnectSSHConnection(Long userId, Long sshId) throws Exception{

        DataObject sshDO =getSSHMappingDataObject(sshId);
        String message="";
        if(sshDO==null){
            message=I18N.getMsg("java.restapi.tunnel.no_connection");
            return message;
        }

        // The resource checked is the connection's host (landing server, proxy or direct), not any
        // tunnel target.
        Row sshRw=sshDO.getFirstRow("PAM_SSHMapping");
        Long resourceId=(Long) sshRw.get("RESOURCEID");
        if(!AuthorizationUtil.isResourceAccessible(userId, "readonly", resourceId)){
            message=I18N.getMsg("java.role.you_do_not_have_enough_permission");
            return message;
        }
        SshClient sshObj=sshClientHashmap.get(sshId);
        HashMap<Integer,Long> resTunnelPortMap=tunnelPorts.get(sshId);
        // A row left from before a restart holds no client: only the row is deleted.
        if(sshObj==null||resTunnelPortMap.isEmpty()){
            if(sshObj!=null) sshObj.disconnect();
            sshClientHashmap.remove(sshId);
            tunnelPorts.remove(sshId);
            sshDO.deleteRow(sshRw);
            // deleteRow only marks the row in the DataObject; the update call writes the deletion
            // to the database.
            PersistenceHandler.update(sshDO);
            logger.log(Level.FINEST,I18N.getMsg("java.restapi.tunnel.connection_closed"));

        }else{
            logger.log(Level.FINEST,"Cannot disconnect the SSH connection since other tunnel local port forwarding is going on using this SSH Connection.");
        }
        // Reached in both branches, so the caller cannot tell a closed connection from one kept
        // open for other tunnels.
        message="SUCCESS";
        return message;
    }

    /**
     * Returns a map with RESULT and, on success, PORT and BIND_ADDRESS, or MESSAGE on failure.
     * Needs an SSHID from establishSSHConnection whose client is still connected.
     */
    public static synchronized HashMap createTunnel(Long userId, Long targetResourceId, Long sshId, String protocol) throws Exception{
        HashMap result= new HashMap();
        result.put("RESULT",false);
        String message="";
        int totalTunnelsAllowed = 0;

        try {
            // The tunnel limit comes from a system property with default 200; a value that does
            // not parse falls back to 200.
            totalTunnelsAllowed = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.tunnelsAllowed", "200").trim());
        }catch(Exception exp){
            logger.log(Level.SEVERE, exp.getMessage(), exp);
            totalTunnelsAllowed = 200;
        }
        String targetDnsName=ResourceUtils.getDNSName(targetResourceId);
        DataObject sshDO =getSSHMappingDataObject(sshId);
        // Both the in-memory client and the database row must exist; a row left without a client
        // is reported as no connection.
        if(!sshClientHashmap.containsKey(sshId)|| sshDO==null) {
            message=I18N.getMsg("java.restapi.tunnel.no_connection");
            result.put("MESSAGE",message );
            logger.log(Level.FINEST,message);
            return result;
        }
        Row sshRw=sshDO.getFirstRow("PAM_SSHMapping");
        Long landingResourceId=(Long) sshRw.get("RESOURCEID");
        Long landingAccountId=(Long) sshRw.get("ACCOUNTID");
        // The user needs read-only access to the tunnel target and to the host the SSH connection
        // runs on.
        if(!AuthorizationUtil.isResourceAccessible(userId,"readonly",targetResourceId) || !AuthorizationUtil.isResourceAccessible(userId,"readonly",landingResourceId)) {
            message=I18N.getMsg("java.role.you_do_not_have_enough_permission");
            result.put("MESSAGE",message );
            logger.log(Level.FINEST,message);
            return result;
        }
        String landingDnsName=ResourceUtils.getDNSName(landingResourceId);

        int targetPort;
        // APP uses the database port stored for the resource, SSH uses its SSH port, and any other
        // value, null included, uses the generic resource port; the constant-first equals keeps
        // null from throwing.
        if (("APP").equals(protocol)) {
            Long dbPort = SQLPasswordUtil.getPort(String.valueOf(targetResourceId));
            if(dbPort != null) {
                targetPort = dbPort.intValue();
            } else {
                message = I18N.getMsg("java.restapi.tunnel.connection_failed");
                result.put("MESSAGE", message);
                logger.log(Level.INFO, "Invalid port provided for the tunnel protocol.");
                return result;
            }
        } else if (("SSH").equals(protocol)) {
            targetPort = PMPUtils.getSSHPort(targetResourceId.toString());
        } else {
            targetPort = PMPUtils.getResourcePort(targetResourceId.toString());
        }

        int port;
        int rangeEnd;
        int rangeStart;
        try {
             rangeStart = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.start_port", "50100").trim());
             rangeEnd = Integer.parseInt(PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.end_port", "50300").trim());
            // The configured port range may span at most the limit; the defaults give 50300 -
            // 50100 = 200, which is not greater than 200 and so passes.
            if((rangeEnd-rangeStart)>totalTunnelsAllowed){
                message=I18N.getMsg("java.restapi.tunnel.range_exceeded");
                result.put("MESSAGE",message);
                return result;
            }
            // The comparison is strictly greater, so with the default limit of 200 a new tunnel is
            // still attempted when exactly 200 already exist.
            if(tunnelPortForwardingMap.size()>totalTunnelsAllowed) {
                message=I18N.getMsg("java.restapi.tunnel.tunnels_exceeded");
                result.put("MESSAGE",message);
                return result;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting range of ports from system properties",e);
             rangeStart = 50100;
             rangeEnd = 50300;
        }
        port = rangeStart;
        String bindAddress="";String secBindAddress="";
        try{
            // The property may hold "A,B": the forward binds on A, while B, when present, is only
            // reported back as BIND_ADDRESS. Without the property, the host's own address from
            // getLocalIPAddress is used.
            String bindAddresses = PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.bindaddress", getLocalIPAddress());
            String[] addressArr = bindAddresses.split(",");
            bindAddress = addressArr[0];
            if(addressArr.length>=2){
                secBindAddress = addressArr[1];
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while getting local bind address from system properties",e);
            // If reading the property fails, the bind address falls back to "localhost" and no
            // secondary address is set.
            bindAddress = "localhost";
        }
        SshClient ssh=sshClientHashmap.get(sshId);
        // A dropped connection is refused here but left registered; establishSSHConnection
        // replaces it on the next call.
        if(!ssh.isConnected()){
            message=I18N.getMsg("java.restapi.tunnel.connection_disconnected");
            result.put("MESSAGE",message );
            logger.log(Level.FINEST,message);
            return result;
        }


        HashMap<Integer,Long> tunnels=tunnelPorts.get(sshId);
        // The first port comes from HandshakeManager's pool, not rangeStart; rangeEnd only caps
        // how high it may go, and a pool port above rangeEnd skips the loop and ends at the
        // generic error below.
        port = HandshakeManager.getNextPort();
        // A separate ForwardingClient per tunnel lets destroyTunnel stop exactly this forward by
        // its port.
        ForwardingClient fwd = new ForwardingClient(ssh);
        while(port<=rangeEnd) {
            try {
                // Listens on bindAddress:port and carries each accepted connection over the SSH
                // session to targetDnsName:targetPort, so the SSH host must be able to reach the
                // target.
                fwd.startLocalForwarding(bindAddress, port, targetDnsName, targetPort);
                // All five port-keyed entries are written together after the listener is up;
                // destroyTunnel expects every one of them to be present.
                tunnels.put(port,targetResourceId);
                tunnelPorts.put(sshId, tunnels);

                tunnelPortForwardingMap.put(port,fwd);
                tunnelPortResourceHashMap.put(port, targetResourceId);
                tunnelPortUserHashMap.put(port, userId);
                tunnelPortSshIdMap.put(port,sshId);
                result.put("PORT",port);
                result.put("RESULT",true);
                // When a secondary address is configured, callers are told to connect to it
                // instead of the address actually bound.
                if(!secBindAddress.isEmpty()){
                    result.put("BIND_ADDRESS",secBindAddress);
                }else{
                    result.put("BIND_ADDRESS",bindAddress);
                }

                return result;
            } catch (SshException e) {
                logger.log(Level.SEVERE,"The bindAddress and bindport used are : "+ bindAddress +" "+port);
                logger.log(Level.SEVERE,"MESSAGE "+e.getMessage() + e.getStackTrace());
                // A failure at the last allowed port ends the search with the range error.
                if (port == rangeEnd){
                    message=I18N.getMsg("java.restapi.tunnel.local_forwarding_range_error") + e.getMessage();
                    logger.log(Level.FINEST, message);
                    result.put("MESSAGE", message);
                    return result;
                }
                // Only a bind failure, recognised by this text in the message, moves on to the
                // next pool port; any other SshException ends the attempt, and other exception
                // types propagate to the caller.
                if(e.getMessage().toLowerCase().contains("failed to local forwarding server")) {
                    logger.log(Level.FINEST, "CAPTURED Bind error. Incrementing port to: " + ++port, e);
                    port = HandshakeManager.getNextPort();
                    logger.log(Level.FINEST ,"CAPTURED Bind error. Trying next available port: "+ port);
                } else {
                    logger.log(Level.SEVERE ,I18N.getMsg("java.restapi.tunnel.local_forwarding_error"),e);
                    message=I18N.getMsg("java.restapi.tunnel.local_forwarding_error")+e.getMessage();
                    result.put("MESSAGE", message);
                    return result;
                }
            }
        }
        // Reached only when the pool hands out a port above rangeEnd.
        message=I18N.getMsg("java.restapi.tunnel.local_forwarding_error");
        result.put("MESSAGE",message);
        logger.log(Level.FINEST, message);
        return result;
    }

    /**
     * Only the user recorded as the tunnel's creator may destroy it, and that user must still have
     * read-only access to the target resource. Returns "SUCCESS" or a localized reason.
     */
    public static synchronized String destroyTunnel(Long userId, int port) throws Exception{
        String message="";
        if(!tunnelPortForwardingMap.containsKey(port)){
            message=I18N.getMsg("java.restapi.tunnel.tunnel_not_present");
            return message;
        }
        Long TunnelCreatedUserId=tunnelPortUserHashMap.get(port);
        if(!userId.equals(TunnelCreatedUserId)){
            message=I18N.getMsg("java.restapi.tunnel.only_creator_can_destroy");
            return message;
        }
        Long resourceId= tunnelPortResourceHashMap.get(port);
        String bindAddress="";
        try{
            // The bind address is worked out again from the same property, so stopLocalForwarding
            // names the same address used at creation only as long as the property is unchanged.
            String bindAddresses = PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.bindaddress", getLocalIPAddress());
            String[] addressArr = bindAddresses.split(",");
            bindAddress = addressArr[0];
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while getting local bind address from system properties",e);
            bindAddress = "localhost";

        }
        if(!AuthorizationUtil.isResourceAccessible(userId, "readonly", resourceId)){
            message=I18N.getMsg("java.role.you_do_not_have_enough_permission");
            return message;
        }else{
            try {
                ForwardingClient fwd = tunnelPortForwardingMap.get(port);
                fwd.stopLocalForwarding(bindAddress, port, true);

            }catch(Exception ex)
            {
                logger.log(Level.SEVERE,"The bindAddress and bindport used are : "+ bindAddress +" ," + port);
                logger.log(Level.SEVERE,I18N.getMsg("java.restapi.tunnel.destroy_port_error"),ex);
                // On a stop failure every map entry is kept, so the tunnel still counts toward the
                // limit and the call can be retried.
                message=I18N.getMsg("java.restapi.tunnel.destroy_port_error")+ ex.getMessage();
                return message;
            }
            Long sshId=tunnelPortSshIdMap.get(port);
            tunnelPorts.get(sshId).remove(port);
            tunnelPortResourceHashMap.remove(port);
            tunnelPortUserHashMap.remove(port);
            // The port goes back to HandshakeManager's pool for later tunnels.
            HandshakeManager.addFreePort(port);
            tunnelPortForwardingMap.remove(port);
            tunnelPortSshIdMap.remove(port);
            logger.log(Level.FINEST, I18N.getMsg("java.restapi.tunnel.tunnel_closed"));
            message="SUCCESS";
            // When the last tunnel of a connection is removed, the connection itself is closed;
            // that call checks access on the connection's host, and its message replaces
            // "SUCCESS".
            if(tunnelPorts.get(sshId).isEmpty()){
                message=disconnectSSHConnection(userId,sshId);
            }
            if("SUCCESS".equals(message))
            {
                return message;
            }
            else
            {
                // A non-SUCCESS result here means the tunnel is already gone but the connection
                // was not closed; the text is still returned.
                logger.log(Level.FINEST,message);
            }
        }
        return message;

    }

    /**
     * Unlike disconnectSSHConnection, there is no access check and open tunnels do not block it:
     * the client is disconnected, every tunnel of this SSHID is dropped from the port maps with
     * its port returned to the pool, and the row is deleted. Any exception is caught and its
     * message returned.
     */
    public static synchronized String disconnectSSHConnectionForcefully(Long userId,Long sshId) throws Exception{
        String message="";
        try {
            DataObject sshDO =getSSHMappingDataObject(sshId);
            if(sshDO==null){
                message=I18N.getMsg("java.restapi.tunnel.no_connection");
                return message;
            }

            Row sshRw=sshDO.getFirstRow("PAM_SSHMapping");
            SshClient sshObj=sshClientHashmap.get(sshId);
            sshObj.disconnect();
            HashMap<Integer,Long> resTunnelPortMap=tunnelPorts.get(sshId);
            for(Map.Entry<Integer,Long> entry: resTunnelPortMap.entrySet()){
                int port=entry.getKey().intValue();
                tunnelPortForwardingMap.remove(port);
                tunnelPortResourceHashMap.remove(port);
                tunnelPortUserHashMap.remove(port);
                HandshakeManager.addFreePort(port);
                tunnelPortSshIdMap.remove(port);
            }

            sshClientHashmap.remove(sshId);
            tunnelPorts.remove(sshId);
            sshDO.deleteRow(sshRw);
            PersistenceHandler.update(sshDO);
            message="SUCCESS";
            logger.log(Level.FINEST,I18N.getMsg("java.restapi.tunnel.connection_closed"));

        }catch (Exception exception){
            logger.log(Level.SEVERE,exception.getMessage(),exception);
            message=exception.getMessage();

        }
        return message;
    }

    public static boolean isTunnelingEnabled() throws Exception{
        try {
            // The feature switch is the CONFVALUE of the ENABLE_API_TUNNELING row; only the exact
            // lowercase string "true" enables it, and a missing row or any error gives false.
            Criteria crit = new Criteria(new Column("Ptrx_Configuration", "CONFKEY"), "ENABLE_API_TUNNELING", 0);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_Configuration", crit);
            String str = null;
            if (!dataObj.containsTable("Ptrx_Configuration")) {
                return false;
            }
            str = (String) dataObj.getFirstValue("Ptrx_Configuration", "CONFVALUE");
            if (!"true".equals(str)) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error while fetching the details",e);
            return false;
        }
    }

    /**
     * Returns null when no row has this SSHID; every caller treats null as "no connection".
     */
    public static DataObject getSSHMappingDataObject(Long sshId) throws Exception{
        Criteria crit = new Criteria(new Column("PAM_SSHMapping", "SSHID"), sshId, 0);
        DataObject dataObj = PersistenceHandler.getObjects("PAM_SSHMapping", crit);
        if (!dataObj.containsTable("PAM_SSHMapping")) {
            return null;
        }
        return dataObj;
    }

    /**
     * Inserts a row holding only the resource and account; the persistence layer fills SSHID on
     * update, and it is read back from the returned DataObject.
     */
    public static Long createSSHID(Long resourceId,Long accountId) throws Exception{
        Long sshId=null;
        DataObject sshDO =PersistenceHandler.getNewDO();
        Row sshRw=new Row("PAM_SSHMapping");
        sshRw.set("RESOURCEID",resourceId);
        sshRw.set("ACCOUNTID",accountId);
        sshDO.addRow(sshRw);
        DataObject result=PersistenceHandler.update(sshDO);
        sshId=(Long)result.getFirstValue("PAM_SSHMapping","SSHID");


        return sshId;
    }

    /**
     * Looks up a connection by account and resource and checks only the first matching row. If
     * that row has no in-memory client, it is deleted and null is returned, so a fresh connection
     * gets a fresh row.
     */
    public static synchronized Long isSSHConnectionEstablished(Long resourceId,Long accountId) throws Exception{
        Criteria crit = new Criteria(new Column("PAM_SSHMapping", "ACCOUNTID"), accountId, 0);
        crit = crit.and(new Criteria(new Column("PAM_SSHMapping", "RESOURCEID"), resourceId, 0));
        DataObject dataObj = PersistenceHandler.getObjects("PAM_SSHMapping", crit);
        if (dataObj.containsTable("PAM_SSHMapping")) {
            Row sshRw=dataObj.getFirstRow("PAM_SSHMapping");
            Long sshId=(Long)sshRw.get("SSHID");
            if(sshClientHashmap.containsKey(sshId)){
                return sshId;
            }else{
                dataObj.deleteRow(sshRw);
                PersistenceHandler.update(dataObj);
            }
        }
        return null;
    }

    /*************
     *Method to check if the SSH tunnel is enabled or not
     ************/
    public  static boolean isTunnelAPIEnabled() {
        try {
            // Enabled by default when the property is absent; Boolean.parseBoolean makes anything
            // other than "true" in any letter case false, and an error also gives false.
            return Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("sshtunnel.tunnelapi.enable", "true"));
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in getting the tunnel enable from system property + "+e.getMessage()+ e.getStackTrace());
            return false;
        }
    }

    /**
     * True only when the account's resource has OS type "WindowsDomain", ignoring case and
     * surrounding spaces; any lookup error yields false.
     */
    public  static boolean isDomainAccount(Long accountId){
        boolean result=false;
        try
        {
            Long resId = ResourceUtils.getResourceIdFromAccountId(accountId);
            String resType = PersistenceHandler.getOSType(resId);
            if(resType.trim().equalsIgnoreCase("WindowsDomain"))
            {
               result=true;
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in isDomainAccount check of tunnel + "+e.getMessage()+ e.getStackTrace());
        }
        return result;
    }


    /**
     * Returns the domain name of the account's resource, or an empty string, never null, when the
     * type is not exactly "WindowsDomain" or the lookup fails.
     */
    public static String getDomainNameFromDomainAccount(Long accId){
        String result="";
        try
        {
            Long resId = ResourceUtils.getResourceIdFromAccountId(accId);
            String resType = PersistenceHandler.getOSType(resId);
            if(resType.trim().equals("WindowsDomain"))
            {
                result= PMPUtils.getDomainName(resId);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getDomainNameFromDomainAccount check of tunnel + " + e.getMessage() + e.getStackTrace());
        }
        return result;
    }

    /**
     * Per-user switch stored in PAM_USERSRCTUNNELAPIACCESSDETAILS; ENABLED is compared by its
     * string form, so a stored Boolean true or the string "true" both count. A missing row or an
     * error returns false.
     */
    public static boolean isTunnelAPIEnabledForUser(long userId) throws Exception {
        boolean isEnabled = false;
        try {
            Column column = new Column("PAM_USERSRCTUNNELAPIACCESSDETAILS", "USER_ID");
            Criteria criteria = new Criteria(column, userId, 0);
            DataObject dObj = PersistenceHandler.getObjects("PAM_USERSRCTUNNELAPIACCESSDETAILS", criteria);
            if (!dObj.containsTable("PAM_USERSRCTUNNELAPIACCESSDETAILS")) {
                return isEnabled;
            }

            Row row = dObj.getFirstRow("PAM_USERSRCTUNNELAPIACCESSDETAILS");
            isEnabled = "true".equals(row.get("ENABLED").toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE,
                    "Exception in getting tunnel api enabled status for the user. " + ex.getMessage());
        }
        return isEnabled;
    }

    /**
     * Supplies the default bind address: the host's own address as resolved by
     * InetAddress.getLocalHost, or "localhost" when resolution fails.
     */
    public static String getLocalIPAddress() {
        String ipAddress = "localhost";
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            ipAddress = localhost.getHostAddress();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, exp.getMessage(), exp);
        }
        return ipAddress;
    }
}
