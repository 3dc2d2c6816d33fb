package com.brilara.sleeptuning;

public final class MainActivityClickListener implements android.view.View.OnClickListener {
 public MainActivityClickListener(MainActivity a,int k){}
 public void onClick(android.view.View v){}
}
