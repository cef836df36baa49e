// Stand-in for com.adventnet.passtrix.PasswordHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class PasswordHandler {

    /** The user's resources and their accounts (view Ptrx_UserPasswords) as table "Ptrx_Pwds": resource-level columns, and for false also A1..A24 and PTRX_NOTES. */
    public static SelectQuery getComputedSelectQuery(Long userId, boolean flag) {
        SelectQuery user = new SelectQueryImpl(Table.getTable("Ptrx_UserPasswords"));
        user.setCriteria(new Criteria(Column.getColumn("Ptrx_UserPasswords", "USERID"), userId, 0));
        SelectQuery q = new SelectQueryImpl(new DerivedTable("Ptrx_Pwds", user));
        for (String c : "PTRX_RID PTRX_AID PTRX_RNAME PTRX_DESC DOMAINNAME PTRX_LNAME PTRX_PWD PTRX_ATYPE PTRX_DNSN PTRX_DEPT PTRX_LOTN PTRX_OSTYPE PTRX_RURL".split(" ")) {
            q.addSelectColumn(Column.getColumn("Ptrx_Pwds", c));
        }
        for (String prefix : flag ? new String[] {"C"} : new String[] {"C", "A"}) {
            for (int i = 1; i <= 24; i++) {
                q.addSelectColumn(Column.getColumn("Ptrx_Pwds", prefix + i));
            }
        }
        if (!flag) {
            q.addSelectColumn(Column.getColumn("Ptrx_Pwds", "PTRX_NOTES"));
        }
        return q;
    }
}
