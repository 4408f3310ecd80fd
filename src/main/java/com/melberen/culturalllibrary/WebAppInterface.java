/*
 * Base for the objects exposed to web pages under the bridge name. It holds a context for
 * subclasses, which the empty constructor leaves unset.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

// Grundlage der Schnittstelle "MelberenApp", die Webseiten in der App aufrufen
public class WebAppInterface {
    protected Context mContext;

    public WebAppInterface() {
    }
}
