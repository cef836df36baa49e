// Stand-in for com.adventnet.passtrix.PciUserDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.util.Date;
import java.util.Hashtable;

// The compliance (PCI) report of users for a view and a period, as seen by a user.
public class PciUserDetails {
    private final String viewName;
    private final String criteria;
    private final Date startDate;
    private final Date endDate;
    private final Long userId;

    public PciUserDetails(String viewName, String criteria, Date startDate, Date endDate, Long userId) {
        this.viewName = viewName;
        this.criteria = criteria;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userId = userId;
    }

    /** The server's users, each as USERNAME<i> and FULLNAME<i> (i from 0): local users into userNames, users imported from a domain into importedUsers. */
    public void getUserDetails(Hashtable userNames, Hashtable importedUsers, String title, Integer count) throws java.sql.SQLException {
        for (Object[] row : com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT l.NAME, concat_ws(' ', u.FIRST_NAME, u.MIDDLE_NAME, u.LAST_NAME),"
                + " l.DOMAINNAME IS NOT NULL FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID ORDER BY l.LOGIN_ID", new java.util.ArrayList<>()).getRows()) {
            Hashtable users = (Boolean) row[2] ? importedUsers : userNames;
            int i = users.size() / 2;
            users.put("USERNAME" + i, row[0]);
            users.put("FULLNAME" + i, row[1]);
        }
    }
}
