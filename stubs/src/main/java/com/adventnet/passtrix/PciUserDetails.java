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

    public void getUserDetails(Hashtable userNames, Hashtable importedUsers, String title, Integer count) {
        throw new UnsupportedOperationException("PciUserDetails.getUserDetails");
    }
}
