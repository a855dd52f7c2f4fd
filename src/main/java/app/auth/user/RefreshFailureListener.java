/*
 * Reacts to a failed token refresh by asking the refresher's owning scheduler to retry.
 */
package app.auth.user;

import exceptions.ServiceException;
import tasks.FailureListener;

final class RefreshFailureListener implements FailureListener {
    final TokenRefresher refresher;

    RefreshFailureListener(TokenRefresher tokenRefresher) { refresher = tokenRefresher; }

    @Override
    public final void onFailure(Exception exception) {
        // Only a ServiceException schedules a retry, and any other exception is ignored.
        if (exception instanceof ServiceException) {
            RefreshScheduler.logger.debug("Failure to refresh token; scheduling refresh after failure");
            refresher.owner.scheduleRetry();
        }
    }
}
