/*
 * Callback interface that receives a Status result through onResult.
 */
package app.auth.user;

import com.google.android.gms.common.api.Status;

public interface StatusCallback {
    void onResult(Status status);
}
