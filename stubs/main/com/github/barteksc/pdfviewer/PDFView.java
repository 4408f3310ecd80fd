// Stand-in for the PDF view of android-pdf-viewer (com.github.barteksc), which is not served here.
// It renders nothing: it keeps the file and the options it was given, so that a test can see what was loaded.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private File file;
    private boolean swipeHorizontal;
    private boolean pageFling;
    private boolean loaded;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public boolean isSwipeHorizontal() {
        return swipeHorizontal;
    }

    public boolean isPageFling() {
        return pageFling;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public class Configurator {
        private final File source;
        private boolean horizontal;
        private boolean fling;

        Configurator(File source) {
            this.source = source;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Configurator pageFling(boolean fling) {
            this.fling = fling;
            return this;
        }

        /**
         * The library opens and draws the document in the background; here load just copies the
         * values at once, so isLoaded is true when it returns.
         */
        public void load() {
            file = source;
            swipeHorizontal = horizontal;
            pageFling = fling;
            loaded = true;
            invalidate();
        }
    }
}
