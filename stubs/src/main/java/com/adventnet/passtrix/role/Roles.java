// Stand-in for com.adventnet.passtrix.role.Roles, a class of the host server that no registry serves: only the members this module calls.
// Each feature role's name is its key, the name the login filter grants and isUserInRole checks.
package com.adventnet.passtrix.role;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Roles {
    public static final class Role {
        public final String roleName;

        Role(String roleName) {
            this.roleName = roleName;
        }
    }

    public static final Map<String, Role> FeatureRole;

    static {
        Map<String, Role> roles = new HashMap<>();
        for (String name : new String[] {"ACP_Integration", "AllUsers", "ApplicationGateway", "AutoLogon", "HttpsProxyConnection",
                "ME_Analytics", "ME_Integration", "ME_Log360UEBA", "ManagePTAProcess", "Manage_Artificial_Intelligence", "Manage_Clusters",
                "PasswordReset_Remote", "RemoteSessionRecording", "Secret_Association", "SelfServicePrivilegeElevationForLinux",
                "User_Artificial_Intelligence", "Vulnerability_Integration"}) {
            roles.put(name, new Role(name));
        }
        FeatureRole = Collections.unmodifiableMap(roles);
    }
}
