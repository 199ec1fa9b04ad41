/*
 * Converts a Deals object to and from an Android Parcel field by field, in one fixed order that
 * read must mirror exactly. Both directions key objects by System.identityHashCode, so an object
 * reached twice in one write is stored once and comes back as one shared instance. Nested Deal
 * entries go through Deal$$Parcelable with the same tracking set or map, and each top-level write
 * or read starts with a fresh one.
 */
package net.evlaro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Deals$$Parcelable implements Parcelable, ParcelWrapper<Deals> {
    private Deals deals;


public static final DealsCreator CREATOR = new DealsCreator();

    public Deals$$Parcelable(Deals deals) {
        this.deals = deals;
    }

@Override
    public void writeToParcel(Parcel parcel, int flags) {
        Deals$$Parcelable.write(deals, parcel, flags, new HashSet<Integer>());
    }

/**
 * Layout: identity, then -1 for null or 1 followed by size, showAds, more, the deal count with
 * each deal, then code, lastRequest, message, displayErrorMessage and status, which Deals gets
 * from BaseModel.
 */
public static void write(Deals deals, Parcel parcel, int flags, Set<Integer> ignoredParcelableIds) {
            int identity = System.identityHashCode(deals);

        parcel.writeInt(identity);

        // An object already written is stored as its identity alone; read finds that identity in
        // its map and reuses the instance.
        if (ignoredParcelableIds.contains(identity)) {
            return;
        } else {
            ignoredParcelableIds.add(identity);
        }

        // identityHashCode(null) is 0, so null is stored as 0 and then -1.
        if (deals == null) {
            parcel.writeInt(-1);
            return;
        } else {
            parcel.writeInt(1);
        }
            parcel.writeInt(deals.size);
            // Booleans go out as 1 or 0 and read back as true only for exactly 1.
            parcel.writeInt(deals.showAds ? 1 : 0);
            parcel.writeInt(deals.more ? 1 : 0);
        // A count of -1 marks a null list, kept apart from 0 so an empty list reads back empty;
        // e.g. two deals write 2 and then two Deal records.
        if (deals.deals == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(deals.deals.size());
        for (Deal deal : deals.deals) {
            Deal$$Parcelable.write(deal, parcel, flags, ignoredParcelableIds);
        }
        }
        parcel.writeInt(deals.code);
        parcel.writeString(deals.lastRequest);
        parcel.writeString(deals.message);
        parcel.writeInt(deals.displayErrorMessage ? 1 : 0);
        parcel.writeString(deals.status);
            }

@Override
    public int describeContents() {
        return 0;
    }

@Override
public Deals getParcel() {
        return deals;
    }

public static Deals read(Parcel parcel, Map<Integer, Object> identityMap) {
    
        Deals deals = null;
        int identity = parcel.readInt();

        // A repeated identity returns the cached instance; a second null passes because its
        // identity is 0, but a null entry under any other identity throws.
        if (identityMap.containsKey(identity)) {
            deals = (Deals) identityMap.get(identity);
            if (deals == null && identity != 0) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
        } else {
            if (parcel.readInt() == -1) {
                identityMap.put(identity, null);
                return null;
            } else {
                // Reserves the identity before construction; the next steps replace it with the
                // new instance, so nested reads that refer back find the object.
                identityMap.put(identity, null);
            }

            deals = new Deals();
            identityMap.put(identity, deals);
        deals.size = parcel.readInt();
        deals.showAds = parcel.readInt() == 1;
        deals.more = parcel.readInt() == 1;
        {
            int dealsSize = parcel.readInt();
            ArrayList<Deal> dealsList = dealsSize < 0 ? null : new ArrayList<Deal>(dealsSize);
            for (int index = 0; index < dealsSize; index++) {
                Deal deal;
        deal = Deal$$Parcelable.read(parcel, identityMap);
                dealsList.add(deal);
        }
        deals.deals = dealsList;
        }
        deals.code = parcel.readInt();
        deals.lastRequest = parcel.readString();
        deals.message = parcel.readString();
        deals.displayErrorMessage = parcel.readInt() == 1;
        deals.status = parcel.readString();
        }

        return deals;
    }

    public static final class DealsCreator implements Parcelable.Creator<Deals$$Parcelable> {
        @Override
        public Deals$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh identity map per top-level read means instances are shared only within one
            // parcelled record.
            return new Deals$$Parcelable(Deals$$Parcelable.read(parcel, new HashMap<Integer, Object>()));
        }

        @Override
        public Deals$$Parcelable[] newArray(int size) {
            return new Deals$$Parcelable[size];
        }
    }

}
