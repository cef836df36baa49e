// Stand-in for com.adventnet.passtrix.client.controller.ChartController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

import java.util.Date;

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

    public void getViewData(String viewName, HttpServletRequest request) {
        throw new UnsupportedOperationException("ChartController.getViewData");
    }
}
