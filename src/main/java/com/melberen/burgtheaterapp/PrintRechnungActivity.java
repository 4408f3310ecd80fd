/*
 * Builds the invoice HTML from the intent extras through RechnungAnzeigeActivity and loads it into
 * a WebView. When loading has finished, it hands the page to the Android print dialog as an A4
 * document named after the invoice number.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Druckt die Rechnung (Extras wie bei RechnungAnzeigeActivity) über den PrintManager von Android, sobald sie gesetzt ist.
public class PrintRechnungActivity extends NavigationDrawerActivity {
    WebView printView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_rechnung);
        onCreateDrawer();
        aktAktion = getString(R.string.rechnungDrucken);
        printView = findViewById(R.id.printView);
        printView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing starts only here, after the HTML has finished loading.
                drucken(view);
            }
        });
        // The invoice body is wrapped in a page with a serif font for printing.
        printView.loadDataWithBaseURL(null, "<html><body style=\"font-family:serif\">"
                + RechnungAnzeigeActivity.getRechnungHtml(getIntent().getExtras(), this) + "</body></html>", "text/html", "UTF-8", null);
    }

    void drucken(WebView view) {
        // The RechnungNr string with the RECHNUNGSNUMMER extra filled in names both the print job
        // and the document.
        String name = getString(R.string.RechnungNr, getIntent().getStringExtra("RECHNUNGSNUMMER"));
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(name, view.createPrintDocumentAdapter(name), new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    @Override
    protected int getNavDrawerPos() {
        return NavigationDrawerFragment.POS_RECHNUNGEN;
    }
}
