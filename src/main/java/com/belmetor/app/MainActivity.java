package com.belmetor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The Capacitor bridge activity; registers the native plugin before the bridge starts. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BelmetorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
