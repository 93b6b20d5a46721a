// Stand-in for the Amazon sign-in service: the shared sign-in stand-in as it is, one for the process.
package standin.amazon;

import standin.SignInService;

public class AmazonSignIn extends SignInService {
    public static final AmazonSignIn service = new AmazonSignIn();
}
