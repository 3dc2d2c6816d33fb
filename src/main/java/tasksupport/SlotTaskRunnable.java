package tasksupport;

public final class SlotTaskRunnable implements Runnable {
 public void run(){}
}
