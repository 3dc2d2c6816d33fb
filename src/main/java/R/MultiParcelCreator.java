/*
 * Rebuilds sixteen parcelable types, plus a fallback, from a Parcel through one creator object
 * whose integer kind picks the type. createFromParcel and newArray switch on the same kind values,
 * so each instance acts as the creator for exactly one type: kinds 0 to 15 map to specific classes
 * and any other value falls back to ParcelImpl. Most branches read fields straight off the parcel
 * in a fixed order, which has to match the order the writer used. A few first pass the parcel to
 * the type's own constructor and then read extra trailing fields.
 */
package R;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.U_2;
import androidx.fragment.app.Z_2;
import androidx.fragment.app.d0_2;
import androidx.versionedparcelable.ParcelImpl;

import layoutstate.ExtendedSelectionState;
import layoutstate.RangeState;
import layoutstate.SelectionState;

import java.util.ArrayList;

import records.ParcelEntry;
import records.ParcelRecord;

import savedstate.IntegerSavedState;

import widget.FlagState;

/** One Parcelable.Creator shared by several parcelable types, chosen by {@link #kind}. */
public final class MultiParcelCreator implements Parcelable.Creator {
    /**
     * Fixed at construction; values 0 to 15 select a type, and every other value, negative ones
     * included, selects ParcelImpl in both methods.
     */
    public final int kind;

    public MultiParcelCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Reads exactly the values the writer wrote, in the same order; reading one field too many or
     * too few shifts every later field of the parcel, so any change here must be paired with the
     * writing side.
     */
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // The constructor reads from the parcel first, and only the int that follows is
                // read afterwards into value.
                CalendarMonthState calendarMonthState = new CalendarMonthState(parcel);
                calendarMonthState.value = parcel.readInt();
                return calendarMonthState;
            case 1:
                return new androidx.fragment.app.b_2(parcel);
            case 2:
                return new androidx.fragment.app.c_2(parcel);
            case 3:
                // The wire order here is a string followed by an int.
                U_2 fragmentIdentity = new U_2();
                fragmentIdentity.a = parcel.readString();
                fragmentIdentity.b = parcel.readInt();
                return fragmentIdentity;
            case 4:
                // e, f and h get defaults before any read, and the reads below replace them, so
                // the parcel order is a, b, c, d, e, f, h, i.
                Z_2 fragmentManagerState = new Z_2();
                fragmentManagerState.e = null;
                fragmentManagerState.f = new ArrayList();
                fragmentManagerState.h = new ArrayList();
                fragmentManagerState.a = parcel.createStringArrayList();
                fragmentManagerState.b = parcel.createStringArrayList();
                // createTypedArray and createTypedArrayList read a length and then each element
                // through the given creator, and yield null when the stored length marks a null
                // collection.
                fragmentManagerState.c = parcel.createTypedArray(androidx.fragment.app.b_2.CREATOR);
                fragmentManagerState.d = parcel.readInt();
                fragmentManagerState.e = parcel.readString();
                fragmentManagerState.f = parcel.createStringArrayList();
                fragmentManagerState.h = parcel.createTypedArrayList(androidx.fragment.app.c_2.CREATOR);
                fragmentManagerState.i = parcel.createTypedArrayList(U_2.CREATOR);
                return fragmentManagerState;
            case 5:
                return new d0_2(parcel);
            case 6:
                // The wire order is three months and then the date state, but the constructor
                // takes first, second, date state, third and the int; the reads must follow the
                // writer's order, not the constructor's.
                com.google.android.material.datepicker.m_2 firstMonth = (com.google.android.material.datepicker.m_2) parcel.readParcelable(com.google.android.material.datepicker.m_2.class.getClassLoader());
                com.google.android.material.datepicker.m_2 secondMonth = (com.google.android.material.datepicker.m_2) parcel.readParcelable(com.google.android.material.datepicker.m_2.class.getClassLoader());
                com.google.android.material.datepicker.m_2 thirdMonth = (com.google.android.material.datepicker.m_2) parcel.readParcelable(com.google.android.material.datepicker.m_2.class.getClassLoader());
                com.google.android.material.datepicker.d_2 dateState = (com.google.android.material.datepicker.d_2) parcel.readParcelable(com.google.android.material.datepicker.d_2.class.getClassLoader());
                int extra = parcel.readInt();
                return new com.google.android.material.datepicker.b_2(firstMonth, secondMonth, dateState, thirdMonth, extra);
            case 7:
                return new com.google.android.material.datepicker.d_2(parcel.readLong());
            case 8:
                // Java evaluates arguments left to right, so the first int read becomes the first
                // argument of m_2.a.
                return com.google.android.material.datepicker.m_2.a(parcel.readInt(), parcel.readInt());
            case 9:
                return new ParcelRecord(parcel);
            case 10:
                return new ParcelEntry(parcel);
            case 11:
                IntegerSavedState integerSavedState = new IntegerSavedState(parcel);
                // readValue keeps a null marker, so value can come back null and is stored as a
                // boxed Integer.
                integerSavedState.value = (Integer) parcel.readValue(IntegerSavedState.class.getClassLoader());
                return integerSavedState;
            case 12:
                RangeState rangeState = new RangeState();
                rangeState.position = parcel.readInt();
                rangeState.offset = parcel.readInt();
                // Booleans travel as ints: only 1 reads as true, so 0 or any other number reads as
                // false.
                rangeState.reversed = parcel.readInt() == 1;
                return rangeState;
            case 13:
                SelectionState selectionState = new SelectionState();
                selectionState.position = parcel.readInt();
                selectionState.offset = parcel.readInt();
                selectionState.enabled = parcel.readInt() == 1;
                // A count precedes the array; when it is 0 or negative the array is never read and
                // values keeps its default, so no array body may follow such a count.
                int readInt = parcel.readInt();
                if (readInt > 0) {
                    int[] values = new int[readInt];
                    selectionState.values = values;
                    // readIntArray reads its own stored length and checks it against the array
                    // size, so the count read above and that stored length have to agree.
                    parcel.readIntArray(values);
                }
                return selectionState;
            case 14:
                ExtendedSelectionState extendedSelectionState = new ExtendedSelectionState();
                extendedSelectionState.position = parcel.readInt();
                extendedSelectionState.offset = parcel.readInt();
                int primaryLength = parcel.readInt();
                // The counts are kept even when zero, while each array stays unassigned for a
                // count of 0 or less; a count of 3, for example, allocates int[3] and reads three
                // values.
                extendedSelectionState.primaryCount = primaryLength;
                if (primaryLength > 0) {
                    int[] primary = new int[primaryLength];
                    extendedSelectionState.primaryValues = primary;
                    parcel.readIntArray(primary);
                }
                int secondaryLength = parcel.readInt();
                extendedSelectionState.secondaryCount = secondaryLength;
                if (secondaryLength > 0) {
                    int[] secondary = new int[secondaryLength];
                    extendedSelectionState.secondaryValues = secondary;
                    parcel.readIntArray(secondary);
                }
                extendedSelectionState.firstFlag = parcel.readInt() == 1;
                extendedSelectionState.secondFlag = parcel.readInt() == 1;
                extendedSelectionState.thirdFlag = parcel.readInt() == 1;
                // The list elements are loaded with the class loader of SelectionState.
                extendedSelectionState.entries = parcel.readArrayList(SelectionState.class.getClassLoader());
                return extendedSelectionState;
            case 15:
                FlagState flagState = new FlagState(parcel);
                // This flag is a byte rather than an int: any nonzero byte is true.
                flagState.enabled = parcel.readByte() != 0;
                return flagState;
            default:
                // Any kind outside 0 to 15 ends here.
                return new ParcelImpl(parcel);
        }
    }

    /**
     * Must map each kind to the same type as createFromParcel, so typed arrays built through this
     * creator hold the elements returned there.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new CalendarMonthState[size];
            case 1:
                return new androidx.fragment.app.b_2[size];
            case 2:
                return new androidx.fragment.app.c_2[size];
            case 3:
                return new U_2[size];
            case 4:
                return new Z_2[size];
            case 5:
                return new d0_2[size];
            case 6:
                return new com.google.android.material.datepicker.b_2[size];
            case 7:
                return new com.google.android.material.datepicker.d_2[size];
            case 8:
                return new com.google.android.material.datepicker.m_2[size];
            case 9:
                return new ParcelRecord[size];
            case 10:
                return new ParcelEntry[size];
            case 11:
                return new IntegerSavedState[size];
            case 12:
                return new RangeState[size];
            case 13:
                return new SelectionState[size];
            case 14:
                return new ExtendedSelectionState[size];
            case 15:
                return new FlagState[size];
            default:
                return new ParcelImpl[size];
        }
    }
}
