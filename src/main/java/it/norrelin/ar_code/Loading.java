/*
 * Shows the "loading" layout, found by name, and registers this activity with the application
 * through setLoading; the application must be ARCodeApplication or the cast throws.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.os.Bundle;

public class Loading extends Activity {
    private ARCodeApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ARCodeApplication) getApplication();
        app.setLoading(this);

        setTitle("");



        setContentView(
                getResources().getIdentifier("loading", "layout", getApplication().getPackageName()));
    }
}
