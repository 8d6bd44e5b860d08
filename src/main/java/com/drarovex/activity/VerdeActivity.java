package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.vallalix.android.pgcommon.PGDJavaUtility;

/**
 * The launcher Activity: the app's start, which hands itself to the library.
 */
public class VerdeActivity extends Activity {

    private static VerdeActivity activity;

    /**
     * Null until the first onCreate. After that it holds the most recently created instance, and
     * nothing shown ever clears it.
     */
    public static VerdeActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        PGDJavaUtility.setContext(this);
    }
}
