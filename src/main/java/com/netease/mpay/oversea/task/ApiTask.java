/*
 * Runs a server request in the background for one game, making sure the device has an account with
 * a device id before the subclass's requestData is called. runInBackground builds an
 * AccountHolder, which loads the stored account or fetches a new device id from the server and
 * saves it, then wraps the result or the failure in a DataStructure.StInfo. On an ApiCallException
 * it sorts session errors into logout, relogin or retry cases and may clear the stored user, the
 * stored account, the network cache or SDK caches. Subclasses turn on relogin and retry with
 * enableRelogin and enableRetry before the task runs; initErrorReason fills the error-message
 * table and getErrorResId reads it.
 */
package com.netease.mpay.oversea.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.model.LoginAccount;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.DeviceIdRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.widget.ProgressHelper;

import java.util.HashMap;

public abstract class ApiTask<Data> extends BaseApiTask<Data> {

    /**
     * When true, a device-logout session error gets error code 10001 instead of clearing the
     * stored account.
     */
    protected boolean retryEnabled = false;
    /**
     * When true, a user-logout session error gets error code 10001 instead of clearing the stored
     * user.
     */
    protected boolean reloginEnabled = false;
    /**
     * Uid of the user this task runs for; may be null, in which case a user-logout error never
     * clears the stored user.
     */
    private String userId;

    /**
     * Maps request error codes to string resource ids; per task instance, filled by
     * initErrorReason.
     */
    private HashMap<Integer, Integer> errorMessages;

    protected ApiTask(Activity activity, String gameId, @Nullable String userId, ServerApiCallback<Data> callback) {
        super(activity, gameId, callback);
        this.userId = userId;
    }

    private enum LogoutAction {
        LOGOUT_USER, LOGOUT_ACCOUNT_NOT_EXIST, LOGOUT_DEVICE, GUEST_HAS_BOUND
    }

    /**
     * Only LOGOUT_DEVICE and a matching LOGOUT_USER reach the clearing at the end; the other
     * actions return without touching storage. LOGOUT_DEVICE clears the account and then also the
     * user and SDK caches. For example, with userId "u1", a stored user with uid "u1" is cleared,
     * while one with uid "u2" is left alone.
     */
    private void applyLogout(AccountHolder accountHolder, LogoutAction logoutAction) {
        switch (logoutAction) {
            case LOGOUT_DEVICE:
                accountHolder.storage.getAccountStore().clearAccount();
                break;
            case LOGOUT_USER:
                // only log out when the stored user is the one this task runs for
                if (TextUtils.isEmpty(userId)) {
                    return;
                }
                LoginInfo loginInfo = accountHolder.storage.getUserStore().loadUser();
                if (loginInfo == null || !TextUtils.equals(loginInfo.uid, userId)) {
                    return;
                }
                break;
            case LOGOUT_ACCOUNT_NOT_EXIST:
            case GUEST_HAS_BOUND:
            default:
                return;
        }
        accountHolder.storage.getUserStore().clearUser();
        MpaySdkManager.getInstance().clearCaches();
    }

    /**
     * Codes missing from the table, such as 10001, fall back to the generic network error message.
     * initErrorReason must have filled the table first, since the field is read directly.
     */
    protected Integer getErrorResId(int errorCode) {
        Integer resId = errorMessages.get(errorCode);
        if (resId == null) {
            resId = R.string.netease_mpay_oversea__login_network_err_others;
        }
        return resId;
    }

    protected void enableRelogin() {
        this.reloginEnabled = true;
    }

    protected abstract Data requestData(AccountHolder accountHolder) throws ApiCallException;

    protected void enableRetry() {
        this.retryEnabled = true;
    }

    @Override
    protected void dismissProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    @Override
    protected String getFetchUrlErrorReason(int urlErrorCode) {
        return Utils.getString(mActivity, SdkConstants.language, getErrorResId(urlErrorCode));
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void initErrorReason() {
        // Locks on ServerApi.class and fills the table once per task instance; a second call
        // returns at once. Codes 6 and 8 get certificate-specific messages, and every other listed
        // code gets the generic one.
        synchronized (ServerApi.class) {
            if (errorMessages != null) {
                return;
            }
            errorMessages = new HashMap<>();
            errorMessages.put(4, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(5, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(2, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(3, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(1, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(6, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate);
            errorMessages.put(8, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate_date_error);
            errorMessages.put(7, R.string.netease_mpay_oversea__login_network_err_others);
            errorMessages.put(9, R.string.netease_mpay_oversea__login_network_err_others);
        }
    }

    @Override
    protected final Data performInBackground() throws ApiCallException {
        return null;
    }

    @Override
    protected DataStructure.StInfo<Data> runInBackground() {
        AccountHolder accountHolder = new AccountHolder();
        try {
            // A new AccountHolder starts with a null account, so fetchAccount runs on every call
            // here and may make a server call for a device id before the real request.
            if (accountHolder.account == null) {
                accountHolder.fetchAccount();
            }
            Data data = requestData(accountHolder);
            return new DataStructure.StInfo<Data>().success(data);
        } catch (ApiCallException e) {
            // Only one branch below runs: a user-logout error whose error lists bound types counts
            // as GUEST_HAS_BOUND and leaves storage untouched, and an enabled relogin or retry
            // rewrites only error.code to 10001, while the failure still carries the original
            // e.errorCode.
            final ApiError error = addLocalErrorMessage(e.getError());
            boolean isUserLogout = e instanceof SessionException && SessionException.isUserLogout(e.errorCode);
            boolean isDeviceLogout = e instanceof SessionException && SessionException.isDeviceLogout(e.errorCode);
            boolean isReloginError = reloginEnabled && isUserLogout;
            boolean isRetryError = retryEnabled && isDeviceLogout;
            boolean guestHasBound = isUserLogout && error.boundTypes != null && error.boundTypes.size() > 0;
            if (guestHasBound) {
                applyLogout(accountHolder, LogoutAction.GUEST_HAS_BOUND);
            } else if (isReloginError || isRetryError) {
                error.code = 10001;
            } else if (isUserLogout) {
                applyLogout(accountHolder, LogoutAction.LOGOUT_USER);
            } else if (isDeviceLogout) {
                applyLogout(accountHolder, LogoutAction.LOGOUT_DEVICE);
            } else if (SessionException.isTokenExpired(e.errorCode)) {
                // On an expired token the stored user is reloaded, its needRefresh flag cleared
                // and the user saved back.
                LoginInfo loginInfo = new LocalCache(mActivity, mGameId).getUserStore().loadUser();
                loginInfo.needRefresh = false;
                new LocalCache(mActivity, mGameId).getUserStore().saveUser(loginInfo);
            }
            // A network error while the device reports a connection clears the cached network
            // state and resets the SDK's network error state.
            if (error.isNetError() && Utils.Network.isNetworkConnected(mActivity)) {
                new LocalCache(mActivity, mGameId).getNetworkCache().clear();
                SdkConstants.networkErrorState = SdkConstants.networkOkState;
            }
            return new DataStructure.StInfo<Data>()
                    .fail(e.errorCode, error);
        }
    }

    /**
     * Gives requestData lazy access to the stored account, with the LocalCache used to load and
     * save it.
     */
    public class AccountHolder {

        public LocalCache storage;

        /**
         * Loads the stored account on first use; if there is none or its device id is empty,
         * SessionException.ensureLogin is called with the activity before the account is returned.
         */
        public LoginAccount getAccount() throws ApiCallException {
            synchronized (lock) {
                if (account == null) {
                    account = storage.getAccountStore().loadAccount();
                }
            }
            if (account == null || TextUtils.isEmpty(account.deviceId)) {
                SessionException.ensureLogin(mActivity);
            }
            return account;
        }

        /**
         * Guards the lazy load in getAccount; fetchAccount locks on the AccountHolder class
         * instead.
         */
        private final Boolean lock = true;

        private LoginAccount account;

        /**
         * Locks on the AccountHolder class, so only one holder at a time can load the account or
         * fetch a device id. A missing stored account is replaced by a new LoginAccount, and an
         * empty device id is fetched with a DeviceIdRequest and saved before the account is kept.
         */
        public LoginAccount fetchAccount() throws ApiCallException {
            synchronized (AccountHolder.class) {
                if (account == null) {
                    LoginAccount localAccount = storage.getAccountStore().loadAccount();
                    if (localAccount == null)
                        localAccount = new LoginAccount();
                    if (TextUtils.isEmpty(localAccount.deviceId)) {
                        ServerApi<StringResponse> serverApi = new ServerApi<>(mActivity, mGameId);
                        StringResponse response = serverApi.fetch(new DeviceIdRequest());
                        localAccount.deviceId = response.result;
                        storage.getAccountStore().saveAccount(localAccount);
                    }
                    this.account = localAccount;
                }
            }
            return account;
        }

        protected AccountHolder() {
            storage = new LocalCache(mActivity, mGameId);
        }
    }
}
