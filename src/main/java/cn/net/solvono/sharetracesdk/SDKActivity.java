/*
 * Relays every lifecycle step and each activity result to the CoreSDK singleton, passing this
 * Activity; each override calls super first, so CoreSDK runs after the framework's own step.
 */
package cn.net.solvono.sharetracesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher Activity: starts CoreSDK and forwards its lifecycle to it.
 */
public class SDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before onCreate, and both run again whenever the Activity is re-created, when
        // savedInstanceState is non-null if state was saved.
        CoreSDK.getInstance().init(this);
        CoreSDK.getInstance().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CoreSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CoreSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CoreSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
