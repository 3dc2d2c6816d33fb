package sorting;

import com.brilara.sleeptuning.DatedFile;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.SessionRecord;
import com.google.firebase.firestore.DocumentSnapshot;

import java.io.File;
import java.util.Comparator;

/**
 * The app's list orders, chosen by kind: 1, 3 and 4 order products (pinned first, then
 * sortOrder, then name); 2 puts experience posts newest first; 5 orders distribution_slots
 * documents by slotNumber; 6 puts report files newest first; 7 puts dated recordings newest
 * first.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (this.kind) {
            case 2:
                return Long.compare(((SessionRecord) b).startMillis, ((SessionRecord) a).startMillis);
            case 5: {
                Long sa = ((DocumentSnapshot) a).getLong("slotNumber");
                Long sb = ((DocumentSnapshot) b).getLong("slotNumber");
                // Documents without a slotNumber go last.
                return Long.compare(sa != null ? sa : Long.MAX_VALUE, sb != null ? sb : Long.MAX_VALUE);
            }
            case 6:
                return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 7:
                return Long.compare(((DatedFile) b).timestampMillis, ((DatedFile) a).timestampMillis);
            default: {
                ProductItem pa = (ProductItem) a;
                ProductItem pb = (ProductItem) b;
                if (pa.pinned != pb.pinned) return pa.pinned ? -1 : 1;
                int c = Integer.compare(pa.sortOrder, pb.sortOrder);
                if (c != 0) return c;
                String na = pa.name != null ? pa.name : "";
                String nb = pb.name != null ? pb.name : "";
                return na.compareTo(nb);
            }
        }
    }
}
