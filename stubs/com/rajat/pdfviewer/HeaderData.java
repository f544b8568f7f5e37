// Stand-in for com.rajat.pdfviewer.HeaderData of the Android PdfViewer library (com.rajat.pdfviewer),
// which no registry here serves: the HTTP headers sent with the PDF download.
package com.rajat.pdfviewer;

import java.util.Collections;
import java.util.Map;

public class HeaderData {
    private final Map<String, String> headers;

    public HeaderData() {
        this(Collections.emptyMap());
    }

    public HeaderData(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
