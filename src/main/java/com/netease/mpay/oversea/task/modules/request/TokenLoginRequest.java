/*
 * Points a channel login at the token path, passing the channel token and null for the two
 * arguments after it; everything else about the request comes from the ChannelLoginRequest
 * constructor.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.TaskType;

import java.util.HashMap;

/**
 * Exchanges a channel token for a login of the user that channel account belongs to.
 */
public class TokenLoginRequest extends ChannelLoginRequest {

    public TokenLoginRequest(String deviceId, LoginType type, String channelToken, TaskType taskType,
                             HashMap<String, String> loginParams) {
        super("/api/login/token", deviceId, type, channelToken, null, null, taskType, loginParams);
    }
}
