/*
 * Wraps a list of ids as an IdListResult and returns the same list reference it was given.
 */
package app.auth.user;

import java.util.List;

import authapi.IdListResult;

public final class ProviderIdList implements IdListResult {
    private final List<String> ids;

    public ProviderIdList(List<String> list) { ids = list; }

    @Override
    public final List<String> getIds() { return ids; }
}
