package closedloop;

public final class SoUiUpdateTask implements Runnable {
 public void run(){}
}
