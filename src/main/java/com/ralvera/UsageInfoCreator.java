/*
 * Converts a UsageInfo to and from Parcel data in the safe-parcel layout. writeToParcel writes
 * nine fields under ids 1 to 8 and 1000 between an opening and a closing header. createFromParcel
 * reads field headers up to the end position and dispatches on the id in each header's low 16
 * bits. Ids 1 and 5 are read with the DocumentId and DocumentContents creators, and writeToParcel
 * passes its flags on to their writes.
 */
package com.ralvera;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appdatasearch.DocumentContents;
import com.google.android.gms.appdatasearch.DocumentId;
import com.google.android.gms.appdatasearch.UsageInfo;
import com.google.android.gms.common.internal.safeparcel.zza;

public final class UsageInfoCreator
  implements Parcelable.Creator
{
  public static void writeToParcel(UsageInfo paramUsageInfo, Parcel paramParcel, int paramInt)
  {
    int headerEnd = ParcelWriter.beginObjectHeader(paramParcel, 20293);
    ParcelWriter.writeParcelable(paramParcel, 1, paramUsageInfo.b, paramInt);
    // Id 1000 is written right after id 1; the reader matches by id, so the write order need not
    // follow the ids.
    ParcelWriter.writeInt(paramParcel, 1000, paramUsageInfo.a);
    ParcelWriter.writeLong(paramParcel, 2, paramUsageInfo.c);
    ParcelWriter.writeInt(paramParcel, 3, paramUsageInfo.d);
    ParcelWriter.writeString(paramParcel, 4, paramUsageInfo.e);
    ParcelWriter.writeParcelable(paramParcel, 5, paramUsageInfo.f, paramInt);
    ParcelWriter.writeBoolean(paramParcel, 6, paramUsageInfo.g);
    ParcelWriter.writeInt(paramParcel, 7, paramUsageInfo.h);
    ParcelWriter.writeInt(paramParcel, 8, paramUsageInfo.i);
    ParcelWriter.finishObjectHeader(paramParcel, headerEnd);
  }
  
  public final Object createFromParcel(Parcel paramParcel)
  {
    DocumentId localDocumentId = null;
    int field3 = 0;
    int end = zza.a(paramParcel);
    String field4 = null;
    DocumentContents localDocumentContents = null;
    long field2 = 0L;
    // Unlike the other fields, id 7 defaults to -1, so data without id 7 gives -1 as the eighth
    // constructor argument, while a missing id 8 gives 0.
    int field7 = -1;
    int field8 = 0;
    boolean field6 = false;
    int field1000 = 0;
    while (paramParcel.dataPosition() < end)
    {
      int header = paramParcel.readInt();
      switch (0xFFFF & header)
      {
      // Ids not listed here go to zza.b instead of any field.
      default: 
        zza.b(paramParcel, header);
        break;
      case 1: 
        localDocumentId = zza.a(paramParcel, header, DocumentId.CREATOR);
        break;
      case 2: 
        field2 = zza.f(paramParcel, header);
        break;
      case 3: 
        field3 = zza.e(paramParcel, header);
        break;
      case 4: 
        field4 = zza.i(paramParcel, header);
        break;
      case 5: 
        localDocumentContents = zza.a(paramParcel, header, DocumentContents.CREATOR);
        break;
      case 6: 
        field6 = zza.c(paramParcel, header);
        break;
      case 7: 
        field7 = zza.e(paramParcel, header);
        break;
      case 8: 
        field8 = zza.e(paramParcel, header);
        break;
      case 1000: 
        field1000 = zza.e(paramParcel, header);
      }
    }
    // The loop ends once the position reaches or passes end, so only an overrun gets here: end 200
    // with the last field ending at 204 throws.
    if (paramParcel.dataPosition() != end) {
      throw new zza.zza_2("Overread allowed size end=" + end, paramParcel);
    }
    // Id 1000 leads the arguments, then ids 1 to 8 in order.
    return new UsageInfo(field1000, localDocumentId, field2, field3, field4, localDocumentContents, field6, field7, field8);
  }
  
  public final Object[] newArray(int paramInt)
  {
    return new UsageInfo[paramInt];
  }
}
