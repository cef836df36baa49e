// Stand-in for com.adventnet.client.util.pdf.PDFUtil, the host web client's PDF export of a view, not served by any registry: only the members this module calls.
package com.adventnet.client.util.pdf;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PDFUtil {

    /** Writes the table view's rows for this request as a PDF: the view's name, then a table of its columns and rendered values. */
    public static void generatePDF(String viewName, HttpServletRequest request, OutputStream out) throws Exception {
        List<List<Object>> values = ((TableViewModel) ViewContext.getViewContext(viewName, request).getViewModel(true)).values();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(viewName));
        PdfPTable table = new PdfPTable(values.get(0).size());
        values.forEach(row -> row.forEach(v -> table.addCell(v == null ? "" : v.toString())));
        document.add(table);
        document.close();
    }
}
