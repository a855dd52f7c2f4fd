/*
 * Rebuilds a FirebaseUserImpl from a Parcel written by FirebaseUserImpl.writeToParcel. It reads
 * the object's header to find where the object ends, then loops over tagged fields and puts each
 * one into a local according to its field id. It then passes all twelve values to the
 * package-private constructor. Fields missing from the parcel keep their defaults: null for
 * objects and false for newUser.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.nm;

import java.util.ArrayList;
import java.util.List;

import authapi.MultiFactorData;
import parcel.ParcelReader;

public final class FirebaseUserCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned end offset bounds the loop below, and the read must stop exactly on it
        // afterwards.
        int end = ParcelReader.validateHeader(parcel);
        nm tokenResponse = null;
        ProviderUserInfo userInfo = null;
        String appName = null, userClassName = null, version = null;
        ArrayList<ProviderUserInfo> userInfos = null;
        ArrayList<String> providerIds = null;
        Boolean anonymous = null;
        UserMetadata userMetadata = null;
        MultiFactorData multiFactor = null;
        ProviderDataList providerDataList = null;
        boolean newUser = false;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // These ids match the numbers FirebaseUserImpl.writeToParcel writes, so a new field
            // needs the same id on both sides.
            switch (ParcelReader.getFieldId(header)) {
                case 1: tokenResponse = ParcelReader.readParcelable(parcel, header, nm.CREATOR); break;
                case 2: userInfo = ParcelReader.readParcelable(parcel, header, ProviderUserInfo.CREATOR); break;
                case 3: appName = ParcelReader.readString(parcel, header); break;
                case 4: userClassName = ParcelReader.readString(parcel, header); break;
                case 5: userInfos = ParcelReader.readTypedList(parcel, header, ProviderUserInfo.CREATOR); break;
                case 6: providerIds = ParcelReader.readStringList(parcel, header); break;
                case 7: version = ParcelReader.readString(parcel, header); break;
                case 8: anonymous = ParcelReader.readBooleanObject(parcel, header); break;
                case 9: userMetadata = ParcelReader.readParcelable(parcel, header, UserMetadata.CREATOR); break;
                case 10: newUser = ParcelReader.readBoolean(parcel, header); break;
                case 11: multiFactor = ParcelReader.readParcelable(parcel, header, MultiFactorData.CREATOR); break;
                case 12: providerDataList = ParcelReader.readParcelable(parcel, header, ProviderDataList.CREATOR); break;
                // Unknown ids are skipped rather than treated as errors, so a parcel carrying
                // extra fields still reads.
                default: ParcelReader.skipField(parcel, header); break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // The raw List casts let the ArrayLists fill the constructor's typed List parameters.
        return new FirebaseUserImpl(tokenResponse, userInfo, appName, userClassName, (List) userInfos, (List) providerIds, version, anonymous, userMetadata, newUser, multiFactor, providerDataList);
    }

    @Override
    public final Object[] newArray(int i) { return new FirebaseUserImpl[i]; }
}
