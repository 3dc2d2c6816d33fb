package com.brilara.sleeptuning;

public final class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {
 public void onClick(android.content.DialogInterface d,int w){}
}
