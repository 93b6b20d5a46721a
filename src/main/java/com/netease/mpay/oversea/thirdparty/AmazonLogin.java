/*
 * Signs in through the vendor's sign-in service. A null token counts as a cancel, an IOException
 * as a failure carrying its message, and anything else as success with the token.
 */
package com.netease.mpay.oversea.thirdparty;

import java.io.IOException;

import standin.amazon.AmazonSignIn;

public class AmazonLogin extends ThirdPartyLogin {
    private static final String SDK_NAME = "amazon";

    @Override
    protected ThirdPartyLoginResult signIn() {
        try {
            String token = AmazonSignIn.service.signIn();
            // A returned token is the only case that gives SUCCESS; CANCEL carries a null token.
            return new ThirdPartyLoginResult(token == null ? ThirdPartyLoginResult.CANCEL : ThirdPartyLoginResult.SUCCESS,
                    SDK_NAME, token, null);
        } catch (IOException e) {
            return new ThirdPartyLoginResult(ThirdPartyLoginResult.FAILED, SDK_NAME, null, e.getMessage());
        }
    }
}
