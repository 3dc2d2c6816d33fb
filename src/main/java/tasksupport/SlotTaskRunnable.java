package tasksupport;

import android.util.Log;

import com.brilara.sleeptuning.ModalController;

import java.io.Serializable;

/**
 * Reports one result of the profile writer form of ModalController (opened asset, output file)
 * on its executor: the result code and its data.
 */
public final class SlotTaskRunnable implements Runnable {
    public final ModalController owner;
    public final int code;
    public final Serializable data;

    public SlotTaskRunnable(ModalController owner, int code, Serializable data) {
        this.owner = owner;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        Log.d("ProfileInstaller", "result " + this.code + " for " + this.owner.headerView + ": " + this.data);
    }
}
