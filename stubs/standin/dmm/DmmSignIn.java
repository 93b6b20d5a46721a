// Stand-in for the DMM sign-in service: the shared sign-in stand-in, one for the process, whose
// sign-in needs the game's app label.
package standin.dmm;

import java.io.IOException;

import standin.SignInService;

public class DmmSignIn extends SignInService {
    public static final DmmSignIn service = new DmmSignIn();

    /** Signs in to the app named by label: a new token for the chosen user, or null when the user cancels. */
    public String signIn(String label) throws IOException {
        if (label == null || label.isEmpty()) {
            throw new IOException("no app label");
        }
        return signIn();
    }
}
