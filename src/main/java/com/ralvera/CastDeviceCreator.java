/*
 * Turns a CastDevice into Parcel data and back in the safe-parcel layout. writeToParcel opens an
 * object header, writes ten fields under ids 1 to 10 and closes the header. createFromParcel reads
 * field headers up to an end position and dispatches each on its id. Fields are matched by id
 * rather than by position, so they may come in any order, and an id that never appears keeps its
 * default of null or 0.
 */
package com.ralvera;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.zza;

import java.util.ArrayList;
import java.util.Collections;

public final class CastDeviceCreator
  implements Parcelable.Creator
{
  public static void writeToParcel(CastDevice paramCastDevice, Parcel paramParcel)
  {
    // The position returned here is handed to finishObjectHeader, and every field write has to
    // fall between the two calls.
    int headerEnd = ParcelWriter.beginObjectHeader(paramParcel, 20293);
    ParcelWriter.writeInt(paramParcel, 1, paramCastDevice.a);
    ParcelWriter.writeString(paramParcel, 2, paramCastDevice.b);
    ParcelWriter.writeString(paramParcel, 3, paramCastDevice.c);
    ParcelWriter.writeString(paramParcel, 4, paramCastDevice.d);
    ParcelWriter.writeString(paramParcel, 5, paramCastDevice.e);
    ParcelWriter.writeString(paramParcel, 6, paramCastDevice.f);
    ParcelWriter.writeInt(paramParcel, 7, paramCastDevice.g);
    ParcelWriter.writeTypedList(paramParcel, 8, Collections.unmodifiableList(paramCastDevice.h));
    ParcelWriter.writeInt(paramParcel, 9, paramCastDevice.i);
    ParcelWriter.writeInt(paramParcel, 10, paramCastDevice.j);
    ParcelWriter.finishObjectHeader(paramParcel, headerEnd);
  }
  
  public final Object createFromParcel(Parcel paramParcel)
  {
    int end = zza.a(paramParcel);
    ArrayList localArrayList = null;
    String field6 = null;
    String field5 = null;
    String field4 = null;
    String field3 = null;
    String field2 = null;
    int field10 = 0;
    int field9 = 0;
    int field7 = 0;
    int field1 = 0;
    while (paramParcel.dataPosition() < end)
    {
      int header = paramParcel.readInt();
      // The field id is the low 16 bits, so a header whose low half is 0x0008 goes to case 8
      // whatever its upper bits hold.
      switch (0xFFFF & header)
      {
      // Ids not listed here go to zza.b instead of being stored in any field.
      default: 
        zza.b(paramParcel, header);
        break;
      case 1: 
        field1 = zza.e(paramParcel, header);
        break;
      case 2: 
        field2 = zza.i(paramParcel, header);
        break;
      case 3: 
        field3 = zza.i(paramParcel, header);
        break;
      case 4: 
        field4 = zza.i(paramParcel, header);
        break;
      case 5: 
        field5 = zza.i(paramParcel, header);
        break;
      case 6: 
        field6 = zza.i(paramParcel, header);
        break;
      case 7: 
        field7 = zza.e(paramParcel, header);
        break;
      case 8: 
        localArrayList = zza.c(paramParcel, header, WebImage.CREATOR);
        break;
      case 9: 
        field9 = zza.e(paramParcel, header);
        break;
      case 10: 
        field10 = zza.e(paramParcel, header);
      }
    }
    // The loop stops once dataPosition reaches or passes end, so only an overrun gets here: with
    // end 120, a last field that leaves the position at 124 throws.
    if (paramParcel.dataPosition() != end) {
      throw new zza.zza_2("Overread allowed size end=" + end, paramParcel);
    }
    // Arguments follow the ids 1 to 10 in order, with the list read for id 8 between ids 7 and 9.
    return new CastDevice(field1, field2, field3, field4, field5, field6, field7, localArrayList, field9, field10);
  }
  
  public final Object[] newArray(int paramInt)
  {
    // Sized as asked with every slot null, as Parcelable.Creator.newArray expects.
    return new CastDevice[paramInt];
  }
}
