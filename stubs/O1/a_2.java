// Stand-in (R8 name kept as the code uses it) for CascadingMenuPopup's delayed sub-menu hover step: closes the next menu that was open.
package O1;

public final class a_2 implements Runnable {
    public final Object owner;
    public final j.f_2 nextInfo;
    public final Object item;
    public final Object menu;
    public final int kind;

    public a_2(Object owner, j.f_2 nextInfo, Object item, Object menu, int kind) {
        this.owner = owner;
        this.nextInfo = nextInfo;
        this.item = item;
        this.menu = menu;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (nextInfo != null) {
            nextInfo.b.c(false);
        }
    }
}
