// Starts the circuits service replacements together: the accounts server, the circuits API (checking the accounts server's tokens) and a bridge joined to that API.
package servers.circuits;

import com.adventnet.mfw.Starter;

import java.util.Map;

public class CircuitsServers {

    /** Starts the three on the ports of settings CIRCUITS_ACCOUNTS_PORT, CIRCUITS_API_PORT, CIRCUITS_BRIDGE_PORT (default: free ones), tokens living CIRCUITS_TOKEN_LIFE seconds (3600), and adds name -> address. */
    public static void start(Map<String, String> started) throws Exception {
        AccountsServer accounts = new AccountsServer(Long.parseLong(Starter.setting("CIRCUITS_TOKEN_LIFE", "3600")));
        started.put("circuits-accounts", accounts.start(Integer.parseInt(Starter.setting("CIRCUITS_ACCOUNTS_PORT", "0"))));
        CircuitsApiServer api = new CircuitsApiServer(accounts);
        started.put("circuits-api", api.start(Integer.parseInt(Starter.setting("CIRCUITS_API_PORT", "0"))));
        started.put("circuits-bridge", new BridgeServer(api.url()).start(Integer.parseInt(Starter.setting("CIRCUITS_BRIDGE_PORT", "0"))));
    }
}
