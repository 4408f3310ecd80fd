/*
 * Shows the back fields of a ticket, given as HTML in the BACK extra, and returns to the ticket
 * front on a tap or on Back. zeigeTicket rebuilds the intent for TicketanzeigeActivity from the
 * .pkpass file named in FILENAME and copies the performance extras across. It then starts that
 * activity and finishes this one, so front and back replace each other instead of stacking up.
 */
package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.TypefaceUtil;

// Die Rückseite des Tickets (die Felder der Rückseite aus pass.json); ein Tippen oder Zurück zeigt wieder das Ticket.
public class TicketanzeigeBackActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticketanzeige_back);
        onCreateDrawer();
        aktAktion = getString(R.string.title_activity_ticketanzeige);
        TextView rueckseite = findViewById(R.id.rueckseiteText);
        rueckseite.setTypeface(TypefaceUtil.georgia);
        rueckseite.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, rueckseite.getTextSize()));
        String back = getIntent().getStringExtra("BACK");
        // A missing BACK extra shows an empty view rather than failing.
        rueckseite.setText(Html.fromHtml(back == null ? "" : back));
        rueckseite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                zeigeTicket();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default Back handling never simply closes
            // this screen without showing the ticket again.
            zeigeTicket();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Öffnet das Ticket wieder aus seiner .pkpass-Datei, mit den Daten der Vorstellung dieses Intents.
    void zeigeTicket() {
        try {
            Intent extras = getIntent();
            String fileName = extras.getStringExtra("FILENAME");
            // The pass contents, logo and background are read from the file again each time; the
            // other performance extras are copied unchanged from this intent.
            Intent intent = TicketAnzeigeIntentExtras.makeExtras(new Intent(this, TicketanzeigeActivity.class),
                    PkpassUtil.handleZipInput(this, fileName), PkpassUtil.getLogo(this, fileName), PkpassUtil.getBackground(this, fileName),
                    fileName, "ticketliste", extras.getStringExtra("CONNECTED_FILES_TOTAL"), extras.getStringExtra("HAUS"),
                    extras.getStringExtra("VORSTELLUNG"), extras.getStringExtra("DATUM"), extras.getStringExtra("UHRZEIT"),
                    extras.getStringExtra("AUTOR"), extras.getStringExtra("ORT"), extras.getStringExtra("BESCHREIBUNG"), this);
            startActivity(intent);
            // Finishing here keeps only one of the two sides on the back stack.
            finish();
        } catch (Exception e) {
            // If building the intent fails, the error is logged and the back side stays visible.
            CultLogger.addRecordToLog("TicketanzeigeBack Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected int getNavDrawerPos() {
        return NavigationDrawerFragment.POS_KARTEN;
    }
}
