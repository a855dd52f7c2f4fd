/*
 * Result type that extends BaseAuthResult and adds no fields or methods of its own.
 */
package app.auth.user;

import authapi.BaseAuthResult;

public final class EmptyAuthResult extends BaseAuthResult {
}
