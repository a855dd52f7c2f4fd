/*
 * Runnable that looks up the FirebaseAuth of the named app each time it runs. When auth.e() is
 * non-null, it calls auth.b(true) and attaches a RefreshFailureListener, so a ServiceException
 * failure makes the owning RefreshScheduler schedule a retry.
 */
package app.auth.user;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import authapi.TokenResult;
import tasks.PendingTask;

final class TokenRefresher implements Runnable {
    final RefreshScheduler owner;
    private final String appName;

    TokenRefresher(RefreshScheduler scheduler, String name) {
        owner = scheduler;
        // checkNotEmpty rejects a null or empty name here, so run always has a name to look up.
        appName = Preconditions.checkNotEmpty(name);
    }

    @Override
    public final void run() {
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(appName));
        if (auth.e() != null) {
            PendingTask<TokenResult> result = auth.b(true);
            RefreshScheduler.logger.debug("Token refreshing started");
            result.addFailureListener(new RefreshFailureListener(this));
        }
    }
}
