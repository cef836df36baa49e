// Stand-in for com.adventnet.client.components.table.csv.TableCSVRenderer, the host web client's CSV export of a table view, not served by any registry: only the members this module calls.
package com.adventnet.client.components.table.csv;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class TableCSVRenderer {

    /** Writes the table view's rows for this request as CSV (UTF-8): a header of its column names, then each row's rendered values, quoted where needed. */
    public void generateCSVInOutputStream(String viewId, HttpServletRequest request, OutputStream out) throws Exception {
        StringBuilder csv = new StringBuilder();
        for (List<Object> row : ((TableViewModel) ViewContext.getViewContext(viewId, request).getViewModel(true)).values()) {
            csv.append(row.stream().map(v -> v == null ? "" : v.toString()).map(v -> v.matches("(?s).*[\",\\r\\n].*") ? '"' + v.replace("\"", "\"\"") + '"' : v)
                    .collect(Collectors.joining(","))).append("\r\n");
        }
        out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
    }
}
