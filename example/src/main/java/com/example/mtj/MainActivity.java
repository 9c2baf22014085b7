/*
 * Activity that only runs the platform's default creation and sets no content view.
 */
package com.example.mtj;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
