// Stand-in for com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

/** Base controller of table views whose rows come from a select query. */
public class PMPEmberTableController extends DefaultViewController {

    /** The view's configured select query. */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        throw new UnsupportedOperationException("PMPEmberTableController.fetchAndCacheSelectQuery");
    }
}
