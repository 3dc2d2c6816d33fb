package com.brilara.sleeptuning.ui;

public class SlideStopButton extends android.widget.FrameLayout {
 public SlideStopButton(android.content.Context c, android.util.AttributeSet a){super(c,a);}
}
