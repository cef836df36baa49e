// Stand-in for com.adventnet.passtrix.client.controller.ChartController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ChartController {

    private boolean parentProductStatus;
    private Date startDate, endDate;

    public void setParentProductStatus(boolean parentProductStatus) {
        this.parentProductStatus = parentProductStatus;
    }

    public void setDate(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** The chart's data set as the request attribute OSDATASET: each value of the chart view's rows under its column name and row index (COUNT0, ...). */
    public void getViewData(String viewName, HttpServletRequest request) throws Exception {
        List<List<Object>> values = ((TableViewModel) ViewContext.getViewContext(viewName, request).getViewModel(true)).values();
        Hashtable<String, Object> data = new Hashtable<>();
        for (int i = 1; i < values.size(); i++) {
            for (int j = 0; j < values.get(i).size(); j++) {
                if (values.get(i).get(j) != null) {
                    data.put(values.get(0).get(j) + String.valueOf(i - 1), values.get(i).get(j));
                }
            }
        }
        request.setAttribute("OSDATASET", data);
    }
}
