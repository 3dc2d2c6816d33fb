package com.brilara.sleeptuning;

public final class ActionBroadcastReceiver extends android.content.BroadcastReceiver {
 public void onReceive(android.content.Context c, android.content.Intent i){}
}
