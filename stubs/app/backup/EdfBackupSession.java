// Stand-in for a renamed library class (R8-merged into app/task/TaskRunnable case 4): a pending
// step whose holder proceeds unless its failure listener has completed or was cancelled.
package app.backup;

import app.common.SessionHolder;

public final class EdfBackupSession {
    public SessionHolder holder;
    public Object pending;

    public EdfBackupSession(SessionHolder holder) {
        this.holder = holder;
    }
}
