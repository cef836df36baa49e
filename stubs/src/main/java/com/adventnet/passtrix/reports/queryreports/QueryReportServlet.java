// Stand-in for the host server's query report pages, which no registry serves: lists the stored query reports by category and runs one,
// answering JSON. GET /QueryReports[?category=C] -> {category: [{reportId, title, description}]};
// GET /QueryReports?reportId=N -> {reportId, category, title, headers, rows}, each row the values of the headers' columns in header order.
package com.adventnet.passtrix.reports.queryreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryReportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String reportId = req.getParameter("reportId");
        JSONObject out = new JSONObject();
        try {
            RelationalAPI db = RelationalAPI.getInstance();
            if (reportId == null) {
                DataSet ds = db.executeQuery("SELECT REPORTID, CATEGORY, TITLE, DESCRIPTION FROM Ptrx_QueryReports WHERE CATEGORY = COALESCE(?, CATEGORY) ORDER BY CATEGORY, REPORTID",
                        Arrays.asList(req.getParameter("category")));
                while (ds.next()) {
                    out.append(ds.getAsString("CATEGORY"), new JSONObject().put("reportId", ds.getAsLong("REPORTID")).put("title", ds.getAsString("TITLE")).put("description", ds.getAsString("DESCRIPTION")));
                }
            } else {
                DataSet ds = db.executeQuery("SELECT CATEGORY, TITLE, QUERY, COLUMNS FROM Ptrx_QueryReports WHERE REPORTID = ?", List.of(Long.valueOf(reportId)));
                if (!ds.next()) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No query report " + reportId);
                    return;
                }
                JSONArray headers = new JSONArray(ds.getAsString("COLUMNS")), rows = new JSONArray();
                DataSet result = db.executeQuery(ds.getAsString("QUERY"), List.of());
                while (result.next()) {
                    JSONArray row = new JSONArray();
                    for (int i = 0; i < headers.length(); i++) {
                        row.put(JSONObject.wrap(result.getValue(headers.getString(i))));
                    }
                    rows.put(row);
                }
                out.put("reportId", Long.valueOf(reportId)).put("category", ds.getAsString("CATEGORY")).put("title", ds.getAsString("TITLE")).put("headers", headers).put("rows", rows);
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(out.toString());
    }
}
