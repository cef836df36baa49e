// Stand-in for com.adventnet.passtrix.discovery.DiscoveryUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.discovery;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.util.Hashtable;

public class DiscoveryUtils {
    public static String getDomainName(Long resourceId) {
        return PersistenceHandler.getResourceDomain(resourceId);
    }

    /** The domain's stored credentials (Ptrx_DomainDetails, name in any case): LOGINNAME, PASSWORD (decrypted), ISSSL; empty if unknown. */
    public static Hashtable<String, Object> getDomainDetails(String domainName) throws DataAccessException {
        Hashtable<String, Object> details = new Hashtable<>();
        Row row = domainName == null ? null : PersistenceHandler.getObjects("Ptrx_DomainDetails", "DOMAINNAME", domainName, false).getFirstRow("Ptrx_DomainDetails");
        if (row != null) {
            details.put("LOGINNAME", row.get("LOGINNAME"));
            details.put("PASSWORD", PasstrixCryptoUtil.decrypt((String) row.get("PASSWORD")));
            details.put("ISSSL", Boolean.TRUE.equals(row.get("ISSSL")));
        }
        return details;
    }
}
