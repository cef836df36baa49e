// Stand-in for com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler, the maker's ADS framework auth-token hook: the credential of the
// host's user of that login name (its user, account and roles from the host's user tables), an empty one when there is none.
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

public class ADSAuthTokenHandler {
    public interface ADSAuthTokenInterface {
        Credential constructCredential(String userName, String serviceName, String domainName);
    }

    public static ADSAuthTokenInterface getADSAuthTokenInterface() {
        return (userName, serviceName, domainName) -> {
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT l.USER_ID, a.ACCOUNT_ID, ARRAY(SELECT r.NAME FROM AaaAuthorizedRole ar"
                    + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = a.ACCOUNT_ID) FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.NAME = ?")) {
                ps.setString(1, userName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return new Credential(null, null, null, null);
                    }
                    Array roles = rs.getArray(3);
                    return new Credential(rs.getLong(1), rs.getLong(2), userName, Arrays.asList((String[]) roles.getArray()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Reading the user " + userName, e);
            }
        };
    }
}
