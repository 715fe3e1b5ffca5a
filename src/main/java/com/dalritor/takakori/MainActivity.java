package com.dalritor.takakori;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The app's start: Capacitor's Bridge hosts the web UI, which calls these plugins.
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ScanPlugin.class);
    registerPlugin(SmsCapturePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
