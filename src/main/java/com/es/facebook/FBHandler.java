/*
 * Connects a Cocos2d-x game to the Facebook SDK for login with a profile fetch, game-request
 * invites, link sharing and app-event logging. Results go back through FBManager native calls,
 * most of them posted to the GL thread. One lazily created instance holds a Handler built by init,
 * and init must run before sendFriendMessage or shareToFriends. Those two methods store their
 * arguments in instance fields and post a tagged Message, and handleMessage later reads the fields
 * and opens the dialog. Each login or dialog call replaces the single CallbackManager field, and
 * getCallbackManager returns whichever one was created last.
 */
package com.es.facebook;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrabex.config.BuilderConfig;
import com.es.analytis.PluginAdjust;
import com.es.analytis.PluginAppsFlyer;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FBHandler {

  /**
   * Values for Message.what that tell handleMessage which dialog to open.
   */
  private final static int FriendMessageTag = 1;
  private final static int ShareMessageTag = 2;

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static FBHandler instance;
  private Handler handler;

  /**
   * Argument slots shared between the posting methods and handleMessage; if a second call arrives
   * before the first message is handled, the handler sees only the later values.
   */
  private String title, content, friends;
  private String bigTitle,desc ,url ,image;
  private String actionStr;

  private CallbackManager callbackManager = null;

  public static FBHandler getInstance() {
    if (instance == null) {
      instance = new FBHandler();
    }
    return instance;
  }

  public void init(Application application) {

    // The no-argument Handler binds to the Looper of the thread that calls init, so that thread
    // needs a Looper, and both dialogs open on it.
    handler =
        new Handler() {
          @Override
          public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
              case FriendMessageTag:
                // The arguments are read from the fields when the message is handled, not carried
                // in the Message itself.
                sendFriendMessageShow(title, content, friends);
                break;
              case ShareMessageTag:
                shareToFriendsShow(title, desc,url ,image);
                break;
            }
          }
        };
  }

  /**
   * Creates a manager only if none exists yet; otherwise it returns the one most recently set by
   * login or a dialog method.
   */
  public CallbackManager getCallbackManager() {
    if (callbackManager == null) {
      callbackManager = CallbackManager.Factory.create();
    }
    return callbackManager;
  }

  public void login() {
    // If a token is already cached, the login UI is skipped and the profile is fetched straight
    // away.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken != null) {
      // 手动调用回调
      sendFacebookRequest(accessToken);
      return;
    }

    // A fresh manager replaces the previous one, so getCallbackManager now returns the manager
    // this login callback is registered on.
    callbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance()
        .registerCallback(
            callbackManager,
            new FacebookCallback<LoginResult>() {
              @Override
              public void onSuccess(LoginResult loginResult) {
                // Reads the now-current global token instead of loginResult's token before
                // fetching the profile.
                sendFacebookRequest(AccessToken.getCurrentAccessToken());
              }

              @Override
              public void onCancel() {
                // Each FBManager native call from these callbacks is posted to the GL thread
                // through runOnGLThread.
                Cocos2dxHelper.runOnGLThread(
                    () -> {
                      FBManager.nativeLoginFailed("User Cancelled");
                    });
              }

              @Override
              public void onError(FacebookException exception) {
                Cocos2dxHelper.runOnGLThread(
                    () -> {
                      Log.e("FB", exception.toString());
                      FBManager.nativeLoginFailed(exception.toString());
                    });
              }
            });
    // Asks for the user_friends and email read permissions, which opens the Facebook login flow on
    // the current Cocos2d-x activity.
    LoginManager.getInstance()
        .logInWithReadPermissions(
            Cocos2dxHelper.getActivity(), Arrays.asList("user_friends", "email"));
  }

  /**
   * Fetches the user's id, name and email. On success it inserts "token" followed by each returned
   * field as a string (for example {"id":"42","name":"A"} gives token, id and name), then signals
   * nativeLoginSuccess. The inserts run on the callback thread, and only the final success or
   * failure call is posted to the GL thread.
   */
  public void sendFacebookRequest(AccessToken token) {
    GraphRequest request =
        GraphRequest.newMeRequest(
            token,
            (object, response) -> {
              FacebookRequestError error = response.getError();
              if (error != null) {
                Cocos2dxHelper.runOnGLThread(
                    () -> {
                      FBManager.nativeLoginFailed(error.getErrorMessage());
                    });
              } else {

                // The token stored is the current global one, not the token argument the request
                // was built with.
                FBManager.nativeInsertInfo("token", AccessToken.getCurrentAccessToken().getToken());
                Iterator<String> iter = object.keys();
                while (iter.hasNext()) {
                  String key = iter.next();
                  FBManager.nativeInsertInfo(key, object.optString(key));
                }
                Cocos2dxHelper.runOnGLThread(FBManager::nativeLoginSuccess);
              }
            });

    Bundle param = new Bundle();
    param.putString("fields", "id,name,email");

    request.setParameters(param);
    GraphRequestBatch requests = new GraphRequestBatch(request);
    // Sets a 30000 ms timeout on the batch that wraps the single request.
    requests.setTimeout(30000);
    requests.executeAsync();
  }

  public boolean isLogin() {
    return AccessToken.getCurrentAccessToken() != null;
  }

  public void logout() {
    LoginManager.getInstance().logOut();
  }

  /**
   * Only posts a message; the dialog opens later on the Handler's thread, and title is passed on
   * but not used by the builder.
   */
  public void sendFriendMessage(String title, String content, String friends) {
    Message message = Message.obtain();
    message.what = FriendMessageTag;

    instance.title = title;
    instance.content = content;
    instance.friends = friends;

    instance.handler.sendMessage(message);
  }

  public void shareToFriends(
      String bigTitle, String title, String desc, String url, String image, String actionStr) {
    Message message = Message.obtain();
    message.what = ShareMessageTag;

    instance.bigTitle = bigTitle;
    instance.title = title;
    instance.desc = desc;
    instance.url = url;
    instance.image = image;

    instance.actionStr = actionStr;
    instance.handler.sendMessage(message);
  }

  public void sendFriendMessageShow(String title, String message, String friends) {

    GameRequestContent.Builder content = null;
    // An empty string targets players who do not use the app yet. Otherwise the string is split on
    // commas, so "11,22" gives recipients ["11","22"]. A null string throws NullPointerException
    // here.
    if (friends.equals("")) {
      content =
          (new GameRequestContent.Builder())
              .setMessage(message)
              .setFilters(GameRequestContent.Filters.APP_NON_USERS);
    } else {
      List<String> items = Arrays.asList(friends.split(","));
      content = (new GameRequestContent.Builder()).setMessage(message).setRecipients(items);
    }

    // The dialog callback goes on a new manager that becomes the one getCallbackManager returns.
    callbackManager = CallbackManager.Factory.create();
    GameRequestDialog requestDialog = new GameRequestDialog(Cocos2dxHelper.getActivity());
    requestDialog.registerCallback(
        callbackManager,
        new FacebookCallback<GameRequestDialog.Result>() {
          public void onSuccess(GameRequestDialog.Result result) {
            // 处理邀请结果
            List<String> uids = result.getRequestRecipients();

            // Joins the recipient ids with commas, so [a,b,c] becomes "a,b,c", and an empty list
            // gives "".
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < uids.size(); i++) {
              String id = uids.get(i);
              sb.append(id);
              if (i < uids.size() - 1) {
                sb.append(",");
              }
            }

            String resultStr = sb.toString();
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendInviteSuccess(resultStr);
                });
          }

          public void onCancel() {
            // Cancel and error both send the same failure call with no detail.
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendMessageFailed();
                });
          }

          public void onError(FacebookException facebookException) {
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendMessageFailed();
                });
          }
        });

    requestDialog.show(content.build());
  }

  public void shareToFriendsShow(String title, String desc, String url, String image) {

    // Only url feeds the share content; title, desc and image are accepted but do not reach the
    // builder.
    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
    callbackManager = CallbackManager.Factory.create();
    ShareDialog dialog = new ShareDialog(Cocos2dxHelper.getActivity());
    dialog.registerCallback(
        callbackManager,
        new FacebookCallback<Sharer.Result>() {

          @Override
          public void onCancel() {
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendMessageFailed();
                });
          }

          @Override
          public void onError(FacebookException exception) {
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendMessageFailed();
                });
          }

          @Override
          public void onSuccess(Sharer.Result arg0) {
            Cocos2dxHelper.runOnGLThread(
                () -> {
                  FBManager.nativeSendMessageSuccess();
                });
          }
        });

    // If the dialog cannot show link content, nothing is shown and no success or failure callback
    // fires.
    if (ShareDialog.canShow(ShareLinkContent.class)) {
      dialog.show(content);
    }
  }

  /**
   * Parses json into a Bundle with every value turned into a string. The event "bingo_purchase"
   * takes a purchase path, and any other name is logged to Facebook with the Bundle as parameters.
   */
  public void logEvent(String event, String json) {
    try {
      JSONObject jsonobj = new JSONObject(json);
      Iterator<String> keys = jsonobj.keys();
      Bundle bundle = new Bundle();
      while (keys.hasNext()) {
        String key = keys.next();
        bundle.putString(key, jsonobj.get(key).toString());
      }
      AppEventsLogger logger = AppEventsLogger.newLogger(Cocos2dxActivity.getContext());
      if (event.equals("bingo_purchase")) {
        String currency = bundle.getString("currency");
        String price = bundle.getString("price");
        HashMap<String, Object> params = new HashMap<>();
        params.put("price", price);
        params.put("currency", currency);
        // Adjust gets the price and currency strings for every purchase, whatever IS_HOLA is set
        // to.
        PluginAdjust.getInstance().purchaseEvent(params);
        // IS_HOLA sends the purchase, with its id and type, to AppsFlyer instead of to the
        // Facebook purchase log.
        if (BuilderConfig.IS_HOLA) {
          String id = bundle.getString("id");
          String type = bundle.getString("type");
          PluginAppsFlyer.getInstance().purchaseEvent(id, type, price, currency);
        } else {

          // A price such as "4.99" becomes exact revenue. A missing or non-numeric price throws
          // here, and only JSONException is caught below.
          BigDecimal revenue = new BigDecimal(price);
          Currency cur;
          try {
            // An unrecognised code such as "XYZ" falls back to the currency of the default locale.
            cur = Currency.getInstance(currency);
          } catch (IllegalArgumentException e) {
            cur = Currency.getInstance(Locale.getDefault());
            e.printStackTrace();
          }
          logger.logPurchase(revenue, cur);
        }
      } else {
        logger.logEvent(event, bundle);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
