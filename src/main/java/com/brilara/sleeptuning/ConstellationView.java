package com.brilara.sleeptuning;

public class ConstellationView extends android.view.View {
 public ConstellationView(android.content.Context c, android.util.AttributeSet a){super(c,a);}
}
