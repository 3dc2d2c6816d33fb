package app.background;

public final class StartAudioRunnable implements Runnable {
 public void run(){}
}
