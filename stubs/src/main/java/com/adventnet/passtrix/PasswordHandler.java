// Stand-in for com.adventnet.passtrix.PasswordHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.ds.query.SelectQuery;

public class PasswordHandler {

    public static SelectQuery getComputedSelectQuery(Long userId, boolean flag) {
        throw new UnsupportedOperationException("PasswordHandler.getComputedSelectQuery");
    }
}
