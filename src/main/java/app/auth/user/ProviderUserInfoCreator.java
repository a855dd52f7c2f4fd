/*
 * Rebuilds a ProviderUserInfo from a Parcel by reading tagged fields 1 to 8 until the object's
 * end. Unknown ids are skipped, missing strings stay null and verified stays false.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class ProviderUserInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        String id = null, uid = null, photo = null, name = null, email = null, phone = null, tenantId = null;
        boolean verified = false;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1: id = ParcelReader.readString(parcel, header); break;
                case 2: uid = ParcelReader.readString(parcel, header); break;
                case 3: photo = ParcelReader.readString(parcel, header); break;
                case 4: name = ParcelReader.readString(parcel, header); break;
                case 5: email = ParcelReader.readString(parcel, header); break;
                case 6: phone = ParcelReader.readString(parcel, header); break;
                case 7: verified = ParcelReader.readBoolean(parcel, header); break;
                case 8: tenantId = ParcelReader.readString(parcel, header); break;
                default: ParcelReader.skipField(parcel, header); break;
            }
        }
        // Checks that reading stopped exactly at the end offset from validateHeader.
        ParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from field order: field 5 (email) goes third, field 4 (name)
        // fourth and field 3 (photo) fifth.
        return new ProviderUserInfo(id, uid, email, name, photo, phone, verified, tenantId);
    }

    @Override
    public final Object[] newArray(int i) { return new ProviderUserInfo[i]; }
}
