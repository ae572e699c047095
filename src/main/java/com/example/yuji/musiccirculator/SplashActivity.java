/*
 * Shows a splash layout and, 500 ms after each resume, opens MainActivity and finishes.
 */
package com.example.yuji.musiccirculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
    private Handler mHandler = new Handler();
    private Runner mRunner = new Runner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed( mRunner, 500 );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending runner when the screen is left stops MainActivity from opening in
        // the background; the next resume schedules it again.
        mHandler.removeCallbacks( mRunner );
    }

    class Runner implements Runnable {
        public void run() {
            final Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
