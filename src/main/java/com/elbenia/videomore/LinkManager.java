/*
 * Builds signed GET URLs for three API methods. Each generator joins its query parameters with "&"
 * and takes the MD5 of those parameters plus the device's secret key. compileLink then appends
 * that hash as the sig parameter. App id and secret key both come from DeviceManager, so phone,
 * tablet and TV builds sign with different keys.
 */
package com.elbenia.videomore;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;

import sts.molodezhka.util.Utils;

public class LinkManager
{
  public static final String BASE_URL = "https://videomore.ru";
  public static final String API_METHOD_SESSIONS = "sessions";
  public static final String API_METHOD_USER_INFO = "user_info";
  public static final String API_METHOD_REGISTER_USER = "register_user";

  private static final String APP_ID_PARAM = "app_id=";
  private static final String ID_OF_CLIENT = "id=";
  private static final String EMAIL = "email=";
  private static final String PASSWORD = "password=";
  private static final String SIG = "sig=";
  private static final String NAME = "name=";
  private static final String IDENTITY = "identity_url=";
  public static final String INVALID_SIGNATURE = "END_OF_SIGN";


  public static String generateAuthLink(Context context, String login, String password)
  {
    String answer = null;
    String params = APP_ID_PARAM + DeviceManager.getAppId(context);
    params += "&";
    // URLEncoder uses form encoding, so a space becomes "+". The URLDecoder call below turns it
    // back into a space.
    params += EMAIL + URLEncoder.encode(login);
    params += "&";
    params += ID_OF_CLIENT + Utils.getDeviceId(context);
    params += "&";
    params += PASSWORD + URLEncoder.encode(password);
    // The signature hashes the decoded parameters, that is the raw login and password, while the
    // URL itself carries the encoded form.
    String signature = Utils.md5(URLDecoder.decode(params) + DeviceManager.getSecretKey(context));
    answer = compileLink(API_METHOD_SESSIONS, params, signature);
    return answer;
  }

  public static String generateUserInfoLink(Context context)
  {
    String answer = null;
    String params = null;
    params = APP_ID_PARAM + DeviceManager.getAppId(context);
    params += "&";
    params += ID_OF_CLIENT + Utils.getDeviceId(context);
    // No value here goes through URLEncoder, so the parameter string is hashed as it stands.
    String signature = Utils.md5(params + DeviceManager.getSecretKey(context));
    answer = compileLink(API_METHOD_USER_INFO, params, signature);
    return answer;
  }

  public static String generateSocialAuthLink(Context context, String name, String identity, String email)
  {
    String answer = null;
    String params = null;
    params = APP_ID_PARAM + DeviceManager.getAppId(context);
    params += "&";
    params += "authorization=true";
    params += "&";
    // String.valueOf turns a null argument into the text "null", so a missing email, identity or
    // name is sent as that word instead of throwing.
    params += EMAIL + URLEncoder.encode(String.valueOf(email));
    params += "&";
    params += ID_OF_CLIENT + Utils.getDeviceId(context);
    params += "&";
    params += IDENTITY + URLEncoder.encode(String.valueOf(identity));
    params += "&";
    params += NAME + URLEncoder.encode(String.valueOf(name));

    String signature = Utils.md5(URLDecoder.decode(params) + DeviceManager.getSecretKey(context));
    answer = compileLink(API_METHOD_REGISTER_USER, params, signature);
    return answer;
  }

  private static String compileLink(String method, String params, String signature)
  {
    String answer = null;
    answer = BASE_URL + "/api/";
    answer += method + ".json";
    answer += "?";
    answer += params;
    answer += "&";
    answer += SIG + signature;
    return answer;
  }


}
