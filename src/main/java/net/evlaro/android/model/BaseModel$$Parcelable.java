/*
 * Wraps a BaseModel so it can travel in an Android Parcel, writing and reading its five fields in
 * one fixed order: code, lastRequest, message, displayErrorMessage as 1 or 0, then status. write
 * and read tag each object with its identity hash code and track ids already seen in a set or a
 * map. An object met again is sent as its id alone and read back as the same instance. CREATOR
 * starts each read with an empty map, and writeToParcel starts each write with an empty set.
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

public class BaseModel$$Parcelable implements Parcelable, ParcelWrapper<BaseModel>
{
  private BaseModel baseModel$$0;
  public static final Creator CREATOR = new Creator();

  public BaseModel$$Parcelable(BaseModel baseModel)
  {
    this.baseModel$$0 = baseModel;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.baseModel$$0, parcel, flags, new HashSet<Integer>());
  }

  /**
   * Writes the id first, then -1 for null, or 1 followed by the fields; an id already in
   * identitySet gets nothing more. A null's identity hash code is 0, so null goes out as 0 then
   * -1.
   */
  public static void write(BaseModel baseModel, Parcel parcel, int flags, Set<Integer> identitySet)
  {
    int i = System.identityHashCode(baseModel);
    parcel.writeInt(i);
    int j;
    if (!identitySet.contains(Integer.valueOf(i)))
    {
      identitySet.add(Integer.valueOf(i));
      if (baseModel == null)
      {
        parcel.writeInt(-1);
        return;
      }
    }
    else
    {
      return;
    }
    parcel.writeInt(1);
    parcel.writeInt(baseModel.code);
    parcel.writeString(baseModel.lastRequest);
    parcel.writeString(baseModel.message);
    if (baseModel.displayErrorMessage)
      j = 1;
    else
      j = 0;
    parcel.writeInt(j);
    parcel.writeString(baseModel.status);
  }

  public int describeContents()
  {
    return 0;
  }

  public BaseModel getParcel()
  {
    return this.baseModel$$0;
  }

  public static BaseModel read(Parcel parcel, Map<Integer, Object> identityMap)
  {
    BaseModel baseModel;
    int i = parcel.readInt();
    boolean bool;
    // A known id returns the instance recorded for it; a null entry under a nonzero id stops
    // reading with an exception, while id 0 maps back to null.
    if (identityMap.containsKey(Integer.valueOf(i)))
    {
      baseModel = (BaseModel)identityMap.get(Integer.valueOf(i));
      if ((baseModel == null) && (i != 0))
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
    }
    else
    {
      // This order must mirror write exactly, so a change on one side needs the same change on the
      // other.
      int j = parcel.readInt();
      if (j == -1)
      {
        identityMap.put(Integer.valueOf(i), null);
        baseModel = null;
      }
      else
      {
        identityMap.put(Integer.valueOf(i), null);
        BaseModel newModel = new BaseModel();
        identityMap.put(Integer.valueOf(i), newModel);
        newModel.code = parcel.readInt();
        newModel.lastRequest = parcel.readString();
        newModel.message = parcel.readString();
        int k = parcel.readInt();
        bool = false;
        if (k == 1)
          bool = true;
        newModel.displayErrorMessage = bool;
        newModel.status = parcel.readString();
        baseModel = newModel;
      }
    }
    return baseModel;
  }

  public static final class Creator
    implements Parcelable.Creator<BaseModel$$Parcelable>
  {
    public BaseModel$$Parcelable createFromParcel(Parcel parcel) {

        return new BaseModel$$Parcelable(BaseModel$$Parcelable.read(parcel, new HashMap<Integer, Object>()));
    }

    public BaseModel$$Parcelable[] newArray(int size)
    {
      return new BaseModel$$Parcelable[size];
    }
  }
}
