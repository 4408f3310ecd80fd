/*
 * Opens CultPdfViewer with a file path and a title as intent extras. It checks that the PDFView
 * gets that file with horizontal swiping and page fling, and that a missing file leaves the screen
 * open with nothing loaded.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class CultPdfViewerTest extends AppTestBase {

    private CultPdfViewer oeffnen(File pdf) {
        Intent intent = new Intent(app, CultPdfViewer.class).putExtra("pdf", pdf.getAbsolutePath()).putExtra("issue_title", "Programmheft");
        return Robolectric.buildActivity(CultPdfViewer.class, intent).setup().get();
    }

    @Test
    public void loadsTheFileOfItsExtra() throws Exception {
        File pdf = new File(app.getFilesDir(), "programm.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // Only a header and an end marker are written, enough to give the viewer an existing
            // file.
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        CultPdfViewer viewer = oeffnen(pdf);
        PDFView view = viewer.findViewById(R.id.pdfView);
        assertEquals(pdf, view.getFile());
        assertTrue(view.isSwipeHorizontal() && view.isPageFling());
        // The issue_title extra becomes the screen's aktAktion.
        assertEquals("Programmheft", viewer.aktAktion);
    }

    @Test
    public void missingFileLeavesTheScreenOpen() {
        CultPdfViewer viewer = oeffnen(new File(app.getFilesDir(), "fehlt.pdf"));
        assertFalse(((PDFView) viewer.findViewById(R.id.pdfView)).isLoaded());
        assertFalse(viewer.isFinishing());
    }
}
