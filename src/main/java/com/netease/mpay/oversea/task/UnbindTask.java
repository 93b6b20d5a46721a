/*
 * Sends an UnbindRequest with the device id, uid, token and login type. It then rewrites the
 * stored login so its bound types match the server's answer, keeping every other field from the
 * stored login.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UnbindRequest;
import com.netease.mpay.oversea.task.modules.response.UnbindResponse;

/**
 * Unbinds a login type from the user; on success the stored login takes the bound types the
 * server returns.
 */
public class UnbindTask extends ApiTask<UnbindResponse> {

    private String uid;
    private String token;
    private LoginType type;

    public UnbindTask(Activity activity, String gameId, String uid, String token, LoginType type,
                      ServerApiCallback<UnbindResponse> callback) {
        super(activity, gameId, uid, callback);
        this.uid = uid;
        this.token = token;
        this.type = type;
    }

    @Override
    protected UnbindResponse requestData(AccountHolder accountHolder) throws ApiCallException {
        UnbindResponse response = new ServerApi<UnbindResponse>(mActivity, mGameId)
                .fetch(new UnbindRequest(accountHolder.getAccount().deviceId, uid, token, type));
        LoginInfo stored = accountHolder.storage.getUserStore().loadUser();
        // Nothing is rewritten when no login is stored or the response has no bound types. A
        // failed fetch throws before this point, leaving the stored login as it was.
        if (stored != null && response.boundTypes != null) {
            // the Builder picks another active type when the unbound one was active
            LoginInfo info = new LoginInfo.Builder(stored.uid, stored.token, stored.ticket, stored.account,
                    stored.type, stored.bindIds, response.boundTypes).withPrevious(stored).build();
            // nickname and bindEnabled are copied after build, as in the login tasks, so they
            // survive the save.
            info.nickname = stored.nickname;
            info.bindEnabled = stored.bindEnabled;
            accountHolder.storage.getUserStore().saveUser(info);
        }
        return response;
    }
}
