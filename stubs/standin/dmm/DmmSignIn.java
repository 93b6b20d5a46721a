// Stand-in for the DMM sign-in service (its client library on the device and the account service
// behind it). A test or the example chooses what a sign-in does: sign a user in, cancel, or fail
// with a message. A sign-in needs the game's app label and issues a new token; the server
// stand-in asks userFor(token) whose token it is.
package standin.dmm;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class DmmSignIn {
    private static String user;
    private static String failure;
    private static final HashMap<String, String> tokens = new HashMap<>();

    /** Sign-ins from now on sign this user in. */
    public static synchronized void signInAs(String userId) {
        user = userId;
        failure = null;
    }

    /** Sign-ins from now on are cancelled by the user. */
    public static synchronized void cancel() {
        user = null;
        failure = null;
    }

    /** Sign-ins from now on fail with this message. */
    public static synchronized void failWith(String message) {
        failure = message;
    }

    /** Signs in to the app named by label: a new token for the chosen user, or null when the user cancels. */
    public static synchronized String signIn(String label) throws IOException {
        if (label == null || label.isEmpty()) {
            throw new IOException("no app label");
        }
        if (failure != null) {
            throw new IOException(failure);
        }
        if (user == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** The user id an issued token belongs to, or null for a token never issued. */
    public static synchronized String userFor(String token) {
        return tokens.get(token);
    }
}
