package com.brilara.sleeptuning;

public final class LongPressTouchListener implements android.view.View.OnTouchListener {
 public boolean onTouch(android.view.View v, android.view.MotionEvent e){return false;}
}
