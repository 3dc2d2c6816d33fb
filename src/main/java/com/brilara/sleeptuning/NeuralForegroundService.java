package com.brilara.sleeptuning;

public class NeuralForegroundService extends android.app.Service {
 public android.os.IBinder onBind(android.content.Intent i){return null;}
}
