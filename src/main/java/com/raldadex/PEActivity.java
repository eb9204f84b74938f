/*
 * Relays a launch to this package's own launch activity, passing on any incoming data URI, and
 * then finishes so that only the target activity stays open.
 */
package com.raldadex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PEActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity();
        finish();
    }

    private void startActivity() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launcher entry declared, a bare ACTION_MAIN intent limited to this package is
        // used instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(getPackageName());
        }
        if (getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
    }

}
