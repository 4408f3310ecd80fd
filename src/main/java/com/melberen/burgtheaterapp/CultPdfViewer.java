/*
 * Shows a PDF file, whose path comes in the "pdf" intent extra, in a viewer that swipes
 * horizontally and flings page by page inside the navigation drawer layout. The "issue_title"
 * extra is stored in the inherited aktAktion. A failure to open or load the file is logged and
 * leaves the view empty.
 */
package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.github.barteksc.pdfviewer.PDFView;
import com.melberen.culturalllibrary.CultLogger;

import java.io.File;

public class CultPdfViewer extends NavigationDrawerActivity {

	private static int currentPage;

	PDFView pdfView;

	private ParcelFileDescriptor mFileDescriptor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cult_pdf_view);
		
		onCreateDrawer();	

		pdfView = findViewById(R.id.pdfView);
		
		Intent intent = getIntent();
		String path = intent.getStringExtra("pdf");
		aktAktion = intent.getStringExtra("issue_title");

		File file = new File(path);
		try {
			// Opening read-only first means a missing or unreadable file throws here, so load()
			// never runs for it. The descriptor serves only this check and is closed again.
			mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);			
			mFileDescriptor.close();
          
			pdfView.fromFile(file)
						 .swipeHorizontal(true)
						 .pageFling(true)
						 .load();

		} catch (Exception e) {
			CultLogger.addRecordToLog("CULT-PDF-VIEWER Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
		}
	}
}
