package com.brilara.sleeptuning;

public final class SlotWriteFailureListener implements com.google.android.gms.tasks.OnFailureListener {
 public void onFailure(Exception e){}
}
