/*
 * Keeps HeapNode items ordered by compareTo in a growable array heap, and lets any item be removed
 * by the index it stores. add places a node at the end and sifts it up. removeAt swaps the target
 * with the last item and sifts that item up or down. swap keeps every node's index in step with
 * its slot. The size is a volatile int accessed through an AtomicIntegerFieldUpdater, but the
 * methods take no lock of their own.
 */
package collections;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import tasks.HeapNode;
import tasks.SessionAutoStopListener;

// Array-backed binary min-heap; every node keeps its own index in the array.
public class HeapQueue {
    public static final AtomicIntegerFieldUpdater SIZE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HeapQueue.class, "_size");

    private volatile int _size;

    public HeapNode[] items;

    public final void add(HeapNode node) {
        AtomicIntegerFieldUpdater n;
        // Casting this to SessionAutoStopListener means add throws ClassCastException unless the
        // instance also implements that interface.
        node.setHeap((SessionAutoStopListener) this);
        n = SIZE_UPDATER;
        HeapNode[] items = this.items;
        // The first add allocates 4 slots, and a full array doubles: 4, then 8, then 16.
        if (items == null) {
            items = new HeapNode[4];
            this.items = items;
        } else if (n.get(this) >= items.length) {
            HeapNode[] copyOf = Arrays.copyOf(items, n.get(this) * 2);
            items = copyOf;
            this.items = items;
        }
        int i = n.get(this);
        n.set(this, i + 1);
        items[i] = node;
        // The index is recorded before siftUp, and any swap during the sift keeps it current.
        node.index = i;
        siftUp(i);
    }

    public final HeapNode removeAt(int i) {
        HeapNode[] a = this.items;
        AtomicIntegerFieldUpdater n = SIZE_UPDATER;
        // Precondition: 0 ≤ i < size. Decrementing first makes the new size equal the last item's
        // slot. For example, with size 5 and i = 1, the size becomes 4, slot 4 moves to slot 1 and
        // is compared with its parent, slot 0.
        n.set(this, n.get(this) - 1);
        if (i < n.get(this)) {
            swap(i, n.get(this));
            int i2 = (i - 1) / 2;
            // A root has no parent to move towards, so it only sifts down. For i = 0, (i − 1) / 2
            // truncates to 0 in Java, and that value is not used.
            if (i <= 0) {
                int i3;
                for (; i * 2 + 1 < n.get(this); i = i3) {
                    i3 = (i * 2) + 2;
                    if (i3 < n.get(this)) {
                        int i4 = i * 2;
                        int i5 = i4 + 1;
                        // Picks the smaller child. Ties go to the left child.
                        if (a[i3].compareTo(a[i5]) >= 0) {
                            i3 = i4 + 1;
                        }
                    } else {
                        i3 = (i * 2) + 1;
                    }
                    // Sifting stops once the moved item is no larger than its smaller child.
                    if (a[i].compareTo(a[i3]) <= 0) {
                        break;
                    }
                    swap(i, i3);
                }
            } else {
                if (a[i].compareTo(a[i2]) < 0) {
                    swap(i, i2);
                    siftUp(i2);
                } else {
                    int i3;
                    for (; i * 2 + 1 < n.get(this); i = i3) {
                        i3 = (i * 2) + 2;
                        if (i3 < n.get(this)) {
                            int i4 = i * 2;
                            int i5 = i4 + 1;
                            if (a[i3].compareTo(a[i5]) >= 0) {
                                i3 = i4 + 1;
                            }
                        } else {
                            i3 = (i * 2) + 1;
                        }
                        if (a[i].compareTo(a[i3]) <= 0) {
                            break;
                        }
                        swap(i, i3);
                    }
                }
            }
        }
        // The removed node now sits just past the live items. It is detached (heap set to null,
        // index −1), and its slot is nulled so the array no longer refers to it.
        HeapNode b = a[n.get(this)];
        b.setHeap(null);
        b.index = -1;
        a[n.get(this)] = null;
        return b;
    }

    public final void siftUp(int i) {
        while (i > 0) {
            HeapNode[] a = this.items;
            int i2 = (i - 1) / 2;
            // A parent equal to the child stops the climb, so equal keys never swap.
            if (((HeapNode) a[i2]).compareTo((HeapNode) a[i]) <= 0) {
                return;
            }
            swap(i, i2);
            i = i2;
        }
    }

    public final void swap(int i, int i2) {
        HeapNode[] a = this.items;
        HeapNode heapNode = (HeapNode) a[i2];
        HeapNode heapNode2 = (HeapNode) a[i];
        a[i] = heapNode;
        a[i2] = heapNode2;
        // Updating both indices keeps removeAt(node.index) pointing at the right slot.
        heapNode.index = i;
        heapNode2.index = i2;
    }
}
