// Stand-in for the hybrid-app engine's web view, the page that hosts the modules:
// only what the modules use, over an Android Context.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
