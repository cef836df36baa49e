// Stand-in for com.adventnet.client.util.pdf.PDFUtil, the host web client's PDF export of a view, not served by any registry: only the members this module calls.
package com.adventnet.client.util.pdf;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class PDFUtil {

    public static void generatePDF(String viewName, HttpServletRequest request, OutputStream out) throws Exception {
        throw new UnsupportedOperationException("PDFUtil.generatePDF");
    }
}
