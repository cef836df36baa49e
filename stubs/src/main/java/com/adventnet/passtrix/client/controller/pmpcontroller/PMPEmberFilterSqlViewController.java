// Stand-in for com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

/** Base controller of table views whose rows come from an SQL string. */
public class PMPEmberFilterSqlViewController extends DefaultViewController {

    /** The view's configured SQL. */
    public String getSQLString(ViewContext viewCtx) throws Exception {
        throw new UnsupportedOperationException("PMPEmberFilterSqlViewController.getSQLString");
    }
}
