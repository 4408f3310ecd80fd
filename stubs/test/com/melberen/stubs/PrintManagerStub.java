// Stand-in for the phone's print service (android.print.PrintManager), which Robolectric does not have: its
// PrintManager has no service and drops every job. A test installs this shadow with
// @Config(shadows = PrintManagerStub.class); print() then records the job (name, document adapter, attributes).
package com.melberen.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintManagerStub {

    /** One job handed to print(). */
    public static class Auftrag {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attribute;

        Auftrag(String name, PrintDocumentAdapter adapter, PrintAttributes attribute) {
            this.name = name;
            this.adapter = adapter;
            this.attribute = attribute;
        }
    }

    private static final List<Auftrag> AUFTRAEGE = new ArrayList<>();

    /** The jobs printed since the last clear(). */
    public static List<Auftrag> auftraege() {
        return new ArrayList<>(AUFTRAEGE);
    }

    public static void clear() {
        AUFTRAEGE.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        // Unlike Android's PrintManager, this stub never opens the print dialog or calls the
        // adapter's layout and write callbacks, and it always returns null instead of a PrintJob.
        AUFTRAEGE.add(new Auftrag(printJobName, documentAdapter, attributes));
        return null;
    }
}
