// Stand-in for a channel's sign-in service (its client library on the device and the account
// service behind it), shared by the Amazon and DMM stand-ins. A test or the example chooses what a
// sign-in does: sign a user in, cancel, or fail with a message. Each sign-in issues a new token;
// the server stand-in asks userFor(token) whose token it is.
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class SignInService {
    private String user;
    private String failure;
    private final HashMap<String, String> tokens = new HashMap<>();

    /** Sign-ins from now on sign this user in. */
    public synchronized void signInAs(String userId) {
        user = userId;
        failure = null;
    }

    /** Sign-ins from now on are cancelled by the user. */
    public synchronized void cancel() {
        user = null;
        failure = null;
    }

    /** Sign-ins from now on fail with this message. */
    public synchronized void failWith(String message) {
        failure = message;
    }

    /** Returns a new token for the chosen user, or null when the user cancels. */
    public synchronized String signIn() throws IOException {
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
    public synchronized String userFor(String token) {
        return tokens.get(token);
    }
}
