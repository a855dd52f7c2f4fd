/*
 * Holds two timestamps, last sign-in and creation, and exposes them as a JSON object and as a
 * Parcelable whose CREATOR is a UserMetadataCreator.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import authapi.AuthMetadata;
import parcel.ParcelWriter;

public final class UserMetadata implements AuthMetadata {

    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();

    private final long lastSignInTime;
    private final long creationTime;

    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        lastSignInTime = lastSignInTimestamp;
        creationTime = creationTimestamp;
    }

    public final JSONObject toJson() {
        JSONObject info = new JSONObject();

        // A JSONException is swallowed, so the caller gets whatever keys were put before it.
        try {
            info.put("lastSignInTimestamp", lastSignInTime);
            info.put("creationTimestamp", creationTime);
        } catch (JSONException e) {
            // no-op
        }

        return info;
    }

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObject(dest);
        // Ids 1 and 2 are written between beginObject and finishObject, and any reader must use
        // the same ids for the same fields.
        ParcelWriter.writeLong(dest, 1, lastSignInTime);
        ParcelWriter.writeLong(dest, 2, creationTime);
        ParcelWriter.finishObject(dest, start);
    }
}
