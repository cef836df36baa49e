// Stand-in for com.adventnet.passtrix.utils.PMPOfflineUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.Arrays;

public class PMPOfflineUtils {

    /** The offline copy's Box authorization: keeps the user's code (Ptrx_BoxNetAuth); false when there is no code. Box itself is not reached. */
    public static boolean updateBoxNetAuthCode(String authCode, Long userId) throws SQLException {
        return authCode != null && !authCode.isEmpty() && RelationalAPI.getInstance().executeUpdate(
                "INSERT INTO Ptrx_BoxNetAuth (USER_ID, AUTHCODE) VALUES (?, ?) ON CONFLICT (USER_ID) DO UPDATE SET AUTHCODE = EXCLUDED.AUTHCODE", Arrays.asList(userId, authCode)) == 1;
    }
}
