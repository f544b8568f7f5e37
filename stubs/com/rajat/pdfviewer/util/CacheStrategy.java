// Stand-in for com.rajat.pdfviewer.util.CacheStrategy of the Android PdfViewer library
// (com.rajat.pdfviewer), which no registry here serves.
package com.rajat.pdfviewer.util;

public enum CacheStrategy {
    MINIMIZE_CACHE,
    MAXIMIZE_PERFORMANCE
}
