// Stand-in for com.adventnet.passtrix.remote.EphemeralUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.remote;

public class EphemeralUtils {
    /** Whether the account was made for a single use (Ptrx_Account.ISEPHEMERAL). */
    public static boolean isAccountEphemeral(Long accountId) throws java.sql.SQLException {
        return com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT 1 FROM Ptrx_Account WHERE ACCOUNTID = ? AND ISEPHEMERAL", java.util.List.of(accountId)).next();
    }
}
