// Starts, on loopback, the small working replacements of the outside servers the module talks to (in this folder), and prints where each listens.
package servers;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutsideServers {

    /** Starts every replacement (each on a free loopback port unless its setting names one) and answers name -> address. */
    public static Map<String, String> startAll() throws Exception {
        Map<String, String> started = new LinkedHashMap<>();
        started.put("ssh", servers.ssh.SshServer.start());
        started.put("bmc", servers.bmc.BmcServer.start());
        started.put("scanner", servers.scanner.ScannerServer.start());
        started.put("analytics", servers.analytics.AnalyticsServer.start());
        servers.circuits.CircuitsServers.start(started);
        started.put("kubernetes", servers.kubernetes.KubernetesServer.start(Integer.parseInt(com.adventnet.mfw.Starter.setting("K8S_PORT", "0")), com.adventnet.mfw.Starter.setting("K8S_TOKEN", null)).toString());
        started.put("application control", servers.acp.AcpServer.start());
        started.put("AD management", servers.admp.AdmpServer.start());
        return started;
    }

    public static void main(String[] args) throws Exception {
        startAll().forEach((name, address) -> System.out.println(name + " " + address));
        Thread.currentThread().join();
    }
}
