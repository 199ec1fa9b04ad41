/*
 * Lets a Deal travel inside an Android Parcel, in the form the Parceler library expects.
 * writeToParcel hands the wrapped Deal to the static write, which puts out an identity number, a
 * null marker and then every field in a fixed order. CREATOR.createFromParcel calls the static
 * read, which takes them back in the same order and wraps the new Deal. write keeps a set of
 * identities already written, and read maps identities to objects already built, so a Deal met
 * twice in one pass is written once and rebuilt as one object. The field order in write and in
 * read must stay identical.
 */
package net.evlaro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Deal$$Parcelable implements Parcelable, ParcelWrapper<Deal> {
    /**
     * The wrapped Deal, returned by getParcel and written by writeToParcel; it may be null, and
     * then only the identity and the -1 marker are written.
     */
    private Deal deal;

    /**
     * Android finds this static CREATOR by name to rebuild the wrapper from a parcel; each
     * createFromParcel starts read with an empty identity map, so no objects are shared between
     * separate parcels.
     */
    public static final Parcelable.Creator<Deal$$Parcelable> CREATOR = new Parcelable.Creator<Deal$$Parcelable>() {
                public Deal$$Parcelable createFromParcel(Parcel parcel) {
                    return new Deal$$Parcelable(read(parcel, new HashMap<Integer, Object>()));
                }

                // Only allocates a typed array of empty slots, as the Parcelable.Creator contract
                // asks; nothing is read here.
                public Deal$$Parcelable[] newArray(int size) {
                    return new Deal$$Parcelable[size];
                }
            };

    public Deal$$Parcelable(Deal deal) {
        this.deal = deal;
    }

    public int describeContents() {
        // Zero marks no special contents, such as file descriptors, in what writeToParcel writes.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // A fresh set per call means duplicates are caught only within this one write.
        write(deal, parcel, flags, new HashSet<Integer>());
    }

    /**
     * Each call writes the identity int. Only the first time that identity is seen does it also
     * write -1 for null, or 1 followed by all fields. A repeated identity writes nothing more, and
     * read fills it in from its own map.
     */
    public static void write(Deal deal, Parcel parcel, int flags, Set<Integer> written) {
        // System.identityHashCode gives 0 for null, so a null Deal is written with identity 0;
        // read uses this to tell a repeated null apart from an instance loop.
        int identity = System.identityHashCode(deal);
        parcel.writeInt(identity);
        if (!written.contains(identity)) {
            // Recorded before the fields are written, so a reference back to the same Deal later
            // in this pass is sent as the identity alone.
            written.add(identity);
            if (deal == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                // Booleans go out as int 1 or 0; read turns them back with == 1, so any other int
                // would come back false.
                parcel.writeInt(deal.showVoting ? 1 : 0);
                parcel.writeInt(deal.hasOutgoingLink ? 1 : 0);
                parcel.writeString(deal.timePosted);
                parcel.writeInt(deal.numReplies);
                parcel.writeString(deal.flagText);
                parcel.writeInt(deal.showSharing ? 1 : 0);
                parcel.writeString(deal.body);
                parcel.writeString(deal.type);
                parcel.writeString(deal.customBuyNowText);
                parcel.writeString(deal.flagBackgroundColor);
                parcel.writeInt(deal.threadId);
                parcel.writeInt(deal.score);
                parcel.writeString(deal.listprice);
                parcel.writeString(deal.textBadgeText);
                parcel.writeString(deal.primaryCategory);
                parcel.writeString(deal.price);
                parcel.writeInt(deal.isFrontPage ? 1 : 0);
                parcel.writeInt(deal.isFireDeal ? 1 : 0);
                parcel.writeInt(deal.id);
                parcel.writeInt(deal.isCheckoutForced ? 1 : 0);
                // lat, lng and scoreLevel go through writeDouble at full precision, while the
                // prices stay strings.
                parcel.writeDouble(deal.lat);
                parcel.writeInt(deal.canVote ? 1 : 0);
                parcel.writeString(deal.image);
                parcel.writeDouble(deal.lng);
                parcel.writeInt(deal.postId);
                parcel.writeInt(deal.popularDeal ? 1 : 0);
                parcel.writeString(deal.modalText);
                parcel.writeInt(deal.newProduct ? 1 : 0);
                parcel.writeInt(deal.frequencyCapInterval);
                parcel.writeInt(deal.countedSticky ? 1 : 0);
                parcel.writeString(deal.editorNotes);
                parcel.writeInt(deal.sticky ? 1 : 0);
                parcel.writeString(deal.timePopular);
                parcel.writeInt(deal.hasVotedDown ? 1 : 0);
                parcel.writeInt(deal.forumId);
                parcel.writeInt(deal.isFavorite ? 1 : 0);
                parcel.writeInt(deal.numSold);
                parcel.writeInt(deal.isCheckout ? 1 : 0);
                parcel.writeString(deal.permaLink);
                parcel.writeInt(deal.hasVotedUp ? 1 : 0);
                parcel.writeString(deal.textBadgeColor);
                parcel.writeDouble(deal.scoreLevel);
                parcel.writeInt(deal.hasReminder ? 1 : 0);
                parcel.writeInt(deal.canEdit ? 1 : 0);
                parcel.writeString(deal.title);
                parcel.writeString(deal.flagTextColor);
                parcel.writeInt(deal.showFlag ? 1 : 0);
                parcel.writeString(deal.dateHeader);
                parcel.writeInt(deal.postUserId);
                parcel.writeInt(deal.showBuyNowButton ? 1 : 0);
                parcel.writeInt(deal.localDeal ? 1 : 0);
                parcel.writeString(deal.extra);
                parcel.writeString(deal.storeName);
                parcel.writeInt(deal.commentPostId);
                parcel.writeInt(deal.vote);
                parcel.writeString(deal.modalTextColor);
                parcel.writeInt(deal.hasNumSold ? 1 : 0);
                parcel.writeString(deal.postUserName);
                parcel.writeInt(deal.hasWiki ? 1 : 0);
                // Avatar goes through Java serialization rather than a field-by-field layout, so
                // it must be serializable; read casts the result back.
                parcel.writeSerializable(deal.avatar);
                parcel.writeInt(deal.storeId);
                parcel.writeString(deal.forumName);
                parcel.writeString(deal.outgoingLink);
                parcel.writeInt(deal.postUserReputation);
                parcel.writeInt(deal.featuredDeal ? 1 : 0);
                parcel.writeInt(deal.isExpired ? 1 : 0);
                parcel.writeInt(deal.primaryCategoryId);
                // This field and the four after it are not declared in Deal, so they come from
                // BaseModel; the same five are read back last.
                parcel.writeInt(deal.code);
                parcel.writeString(deal.lastRequest);
                parcel.writeString(deal.message);
                parcel.writeInt(deal.displayErrorMessage ? 1 : 0);
                parcel.writeString(deal.status);
            }
        }
    }
    /**
     * Reads the identity first. A known identity returns the object already stored for it.
     * Otherwise the next int is write's marker: -1 gives null, and anything else starts a new Deal
     * whose fields are read in write's exact order. Example: two nulls in one parcel are written
     * as 0, -1 and then 0. The first read stores 0 → null, and the second finds 0 in the map and
     * returns null.
     */
    public static Deal read(Parcel parcel, Map<Integer, Object> identityMap) {
        Deal deal = null;
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            Deal cached = (Deal) identityMap.get(identity);
            // A stored null under a non-zero identity means that object is still being built
            // higher up in this same read, so no finished instance exists to hand back; identity 0
            // is the null Deal and passes.
            if (cached == null && identity != 0) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            deal = cached;
        } else if (parcel.readInt() == -1) {
            deal = null;
            identityMap.put(identity, null);
        } else {
            // The null placeholder marks this identity as in progress, which the check above
            // treats as a loop. It is replaced at once, because Deal comes from its no-argument
            // constructor before any field is read.
            identityMap.put(identity, null);
            deal = new Deal();
            identityMap.put(identity, deal);
            // Any change to this order or to a value's type shifts every later read onto the wrong
            // bytes, so this sequence must mirror write field for field.
            deal.showVoting = parcel.readInt() == 1;
            deal.hasOutgoingLink = parcel.readInt() == 1;
            deal.timePosted = parcel.readString();
            deal.numReplies = parcel.readInt();
            deal.flagText = parcel.readString();
            deal.showSharing = parcel.readInt() == 1;
            deal.body = parcel.readString();
            deal.type = parcel.readString();
            deal.customBuyNowText = parcel.readString();
            deal.flagBackgroundColor = parcel.readString();
            deal.threadId = parcel.readInt();
            deal.score = parcel.readInt();
            deal.listprice = parcel.readString();
            deal.textBadgeText = parcel.readString();
            deal.primaryCategory = parcel.readString();
            deal.price = parcel.readString();
            deal.isFrontPage = parcel.readInt() == 1;
            deal.isFireDeal = parcel.readInt() == 1;
            deal.id = parcel.readInt();
            deal.isCheckoutForced = parcel.readInt() == 1;
            deal.lat = parcel.readDouble();
            deal.canVote = parcel.readInt() == 1;
            deal.image = parcel.readString();
            deal.lng = parcel.readDouble();
            deal.postId = parcel.readInt();
            deal.popularDeal = parcel.readInt() == 1;
            deal.modalText = parcel.readString();
            deal.newProduct = parcel.readInt() == 1;
            deal.frequencyCapInterval = parcel.readInt();
            deal.countedSticky = parcel.readInt() == 1;
            deal.editorNotes = parcel.readString();
            deal.sticky = parcel.readInt() == 1;
            deal.timePopular = parcel.readString();
            deal.hasVotedDown = parcel.readInt() == 1;
            deal.forumId = parcel.readInt();
            deal.isFavorite = parcel.readInt() == 1;
            deal.numSold = parcel.readInt();
            deal.isCheckout = parcel.readInt() == 1;
            deal.permaLink = parcel.readString();
            deal.hasVotedUp = parcel.readInt() == 1;
            deal.textBadgeColor = parcel.readString();
            deal.scoreLevel = parcel.readDouble();
            deal.hasReminder = parcel.readInt() == 1;
            deal.canEdit = parcel.readInt() == 1;
            deal.title = parcel.readString();
            deal.flagTextColor = parcel.readString();
            deal.showFlag = parcel.readInt() == 1;
            deal.dateHeader = parcel.readString();
            deal.postUserId = parcel.readInt();
            deal.showBuyNowButton = parcel.readInt() == 1;
            deal.localDeal = parcel.readInt() == 1;
            deal.extra = parcel.readString();
            deal.storeName = parcel.readString();
            deal.commentPostId = parcel.readInt();
            deal.vote = parcel.readInt();
            deal.modalTextColor = parcel.readString();
            deal.hasNumSold = parcel.readInt() == 1;
            deal.postUserName = parcel.readString();
            deal.hasWiki = parcel.readInt() == 1;
            // readSerializable returns Object; the cast fails with a ClassCastException if
            // anything other than an Avatar was written at this position.
            deal.avatar = (Avatar) parcel.readSerializable();
            deal.storeId = parcel.readInt();
            deal.forumName = parcel.readString();
            deal.outgoingLink = parcel.readString();
            deal.postUserReputation = parcel.readInt();
            deal.featuredDeal = parcel.readInt() == 1;
            deal.isExpired = parcel.readInt() == 1;
            deal.primaryCategoryId = parcel.readInt();
            deal.code = parcel.readInt();
            deal.lastRequest = parcel.readString();
            deal.message = parcel.readString();
            deal.displayErrorMessage = parcel.readInt() == 1;
            deal.status = parcel.readString();
        }
        return deal;
    }

    /**
     * The ParcelWrapper accessor: gives back the wrapped Deal, either the one passed to the
     * constructor or the one read from a parcel, possibly null.
     */
    public Deal getParcel() {
        return deal;
    }
}
