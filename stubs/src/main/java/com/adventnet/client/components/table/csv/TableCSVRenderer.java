// Stand-in for com.adventnet.client.components.table.csv.TableCSVRenderer, the host web client's CSV export of a table view, not served by any registry: only the members this module calls.
package com.adventnet.client.components.table.csv;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class TableCSVRenderer {

    public void generateCSVInOutputStream(String viewId, HttpServletRequest request, OutputStream out) throws Exception {
        throw new UnsupportedOperationException("TableCSVRenderer.generateCSVInOutputStream");
    }
}
