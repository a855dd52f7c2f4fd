/*
 * Holds one lazily created instance, made on the first getInstance call and returned by every
 * later call.
 */
package app.auth.user;

public final class SharedInstance {

    private SharedInstance() {
    }

    private static SharedInstance instance;

    public static SharedInstance getInstance() {
        if (instance == null) {
            instance = new SharedInstance();
        }
        return instance;
    }

}
