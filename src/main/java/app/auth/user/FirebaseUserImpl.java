/*
 * Holds a signed-in user's state: per-provider infos, provider ids, an nm token response,
 * metadata, multi-factor data and flags. It is Parcelable through FirebaseUserCreator. The public
 * constructor sets appName, userClassName and version, then hands the info list to setUserInfos.
 * setUserInfos picks the primary userInfo that the uid, email, name, phone and photo getters
 * delegate to. isAnonymous caches its flag lazily, and writeToParcel writes fields 1 to 12 in the
 * order the creator reads them.
 */
package app.auth.user;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.nm;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.j_2;
import com.google.firebase.auth.n_2;
import com.google.firebase.auth.internal.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import authapi.AuthMetadata;
import authapi.AuthUser;
import authapi.AuthUserInfo;
import authapi.MultiFactorData;
import authapi.UserAdapter;
import parcel.ParcelWriter;

public final class FirebaseUserImpl extends AuthUser {

    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new FirebaseUserCreator();

    private List<ProviderUserInfo> userInfos;
    private List<String> providerIds;
    private UserMetadata metadata;
    private MultiFactorData multiFactor;
    private ProviderDataList providerData;
    private ProviderUserInfo userInfo;
    private nm response;
    private final String appName;
    private String userClassName;
    private String version;
    private Boolean anonymous;
    private boolean newUser;

    /**
     * FirebaseUserCreator uses this constructor and stores each value as given, so any object
     * field may be null if the parcel lacked it.
     */
    FirebaseUserImpl(nm response, ProviderUserInfo userInfo, String appName, String userClassName, List<ProviderUserInfo> userInfos, List<String> providerIds, String version, Boolean anonymous, UserMetadata metadata, boolean newUser, MultiFactorData multiFactor, ProviderDataList providerData) {
        this.response = response;
        this.userInfo = userInfo;
        this.appName = appName;
        this.userClassName = userClassName;
        this.userInfos = userInfos;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymous = anonymous;
        this.metadata = metadata;
        this.newUser = newUser;
        this.multiFactor = multiFactor;
        this.providerData = providerData;
    }

    public FirebaseUserImpl(FirebaseApp firebaseApp, List<? extends AuthUserInfo> list) {
        Preconditions.checkNotNull(firebaseApp);
        appName = firebaseApp.l();
        userClassName = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        version = "2";
        setUserInfos(list);
    }

    @Override
    public final List<String> getProviderIds() { return providerIds; }

    @Override
    public final AuthUser setUserInfos(List<? extends AuthUserInfo> list) {
        Preconditions.checkNotNull(list);
        userInfos = new ArrayList(list.size());
        providerIds = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            AuthUserInfo info = list.get(i);
            if (info.getProviderId().equals("firebase")) {
                userInfo = (ProviderUserInfo) info;
            } else {
                providerIds.add(info.getProviderId());
            }
            userInfos.add((ProviderUserInfo) info);
        }
        // If there is no "firebase" entry and userInfo is still null, the first element is used.
        // For example, [phone, password] makes the phone entry userInfo, and providerIds holds
        // both ids. An empty list at this point makes get(0) throw.
        if (userInfo == null) {
            userInfo = (ProviderUserInfo) userInfos.get(0);
        }
        return this;
    }

    @Override
    public final AuthUser resetAnonymous() { return markNotAnonymous(); }

    /**
     * This and the other profile getters delegate to userInfo, so they fail with
     * NullPointerException while it is unset.
     */
    @Override
    public final String getProviderId() { return userInfo.getProviderId(); }

    @Override
    public final FirebaseApp getApp() { return FirebaseApp.getInstance(appName); }

    @Override
    public final nm getTokenResponse() { return response; }

    @Override
    public final void setTokenResponse(nm tokenResponse) {
        response = (nm) Preconditions.checkNotNull(tokenResponse);
    }

    @Override
    public final String getTokenResponseJson() { return response.x0(); }

    @Override
    public final String getIdToken() { return response.t0(); }

    @Override
    public final void setProviderData(List<j_2> list) {
        Parcelable.Creator<ProviderDataList> creator = ProviderDataList.CREATOR;
        ProviderDataList providerDataList = null;
        if (list != null && !list.isEmpty()) {
            List<n_2> filtered = new ArrayList<>();
            for (j_2 info : list) {
                if (info instanceof n_2) {
                    filtered.add((n_2) info);
                }
            }
            providerDataList = new ProviderDataList(filtered);
        }
        providerData = providerDataList;
    }

    public final AuthMetadata getMetadata() {
        return metadata;
    }

    /**
     * isAnonymous recomputes only while the flag is null or true, so once this sets it to false it
     * stays false.
     */
    public final FirebaseUserImpl markNotAnonymous() {
        anonymous = Boolean.FALSE;
        return this;
    }

    public final FirebaseUserImpl setVersion(String str) {
        version = str;
        return this;
    }

    public final List<ProviderUserInfo> getUserInfos() {
        return userInfos;
    }

    public final void setMetadata(UserMetadata userMetadata) {
        metadata = userMetadata;
    }

    public final void setNewUser(boolean isNew) { newUser = isNew; }

    public final boolean isNewUser() { return newUser; }

    public final void setMultiFactor(MultiFactorData data) { multiFactor = data; }

    public final MultiFactorData getMultiFactor() {
        return multiFactor;
    }

    public final List<j_2> getProviderData() {
        ProviderDataList list = providerData;
        // Returns a new empty list rather than null when no provider data is stored.
        return list != null ? list.getItems() : new ArrayList();
    }

    @Override
    public final String getDisplayName() { return userInfo.getDisplayName(); }

    @Override
    public final String getEmail() { return userInfo.getEmail(); }

    @Override
    public final UserAdapter getAdapter() { return new FirebaseUserAdapter(this); }

    @Override
    public final String getPhoneNumber() { return userInfo.getPhoneNumber(); }

    @Override
    public final Uri getPhotoUrl() { return userInfo.getPhotoUrl(); }

    @Override
    public final List<? extends AuthUserInfo> getProviderUserInfos() { return userInfos; }

    @Override
    public final String getTenantId() {
        Map<String, Object> map;
        nm tokenResponse = response;
        if (tokenResponse == null || tokenResponse.t0() == null) return null;
        map = (Map) a_2.a(response.t0()).a().get("firebase");
        if (map == null) return null;
        return (String) map.get("tenant");
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids 1 to 12 match the cases in FirebaseUserCreator, and finishObject closes the
        // frame begun here so the reader can find the object's end.
        int start = ParcelWriter.beginObject(out);
        ParcelWriter.writeParcelable(out, 1, response, flags, false);
        ParcelWriter.writeParcelable(out, 2, userInfo, flags, false);
        ParcelWriter.writeString(out, 3, appName, false);
        ParcelWriter.writeString(out, 4, userClassName, false);
        ParcelWriter.writeTypedList(out, 5, userInfos, false);
        ParcelWriter.writeStringList(out, 6, getProviderIds(), false);
        ParcelWriter.writeString(out, 7, version, false);
        // Calling isAnonymous instead of reading the field may compute and cache the flag before
        // it is written.
        ParcelWriter.writeBooleanObject(out, 8, isAnonymous(), false);
        ParcelWriter.writeParcelable(out, 9, metadata, flags, false);
        ParcelWriter.writeBoolean(out, 10, newUser);
        ParcelWriter.writeParcelable(out, 11, multiFactor, flags, false);
        ParcelWriter.writeParcelable(out, 12, providerData, flags, false);
        ParcelWriter.finishObject(out, start);
    }

    @Override
    public final String getUid() { return userInfo.getUid(); }

    @Override
    public final boolean isAnonymous() {
        Boolean current = anonymous;
        if (current == null || current) {
            nm tokenResponse = response;
            String provider = tokenResponse != null ? a_2.a(tokenResponse.t0()).b() : "";
            anonymous = userInfos.size() <= 1 && (provider == null || !provider.equals("custom"));
        }
        return anonymous;
    }
}
