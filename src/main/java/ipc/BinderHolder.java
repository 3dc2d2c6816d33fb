/*
 * Exposes a settable IBinder through IInterface. asBinder returns null until binder is assigned.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderHolder implements IInterface {
    public IBinder binder;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
