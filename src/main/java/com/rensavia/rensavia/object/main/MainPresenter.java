/*
 * Runs the login landing screen. It builds the buttons through LoginPageBuilder, fades them in,
 * and drives guest, device, Facebook and Google sign-in. Each flow ends in a RequestDispatcher
 * request whose ResultListener parses the reply with ApiResponseParser, writes member fields into
 * shared preferences and opens the next activity. All state lives in the inner Views holder, so
 * init must run before any other method; MainView calls it from its constructor. Facebook and
 * Google results reach the presenter only through onActivityResult, which hands them to the
 * CallbackManager and the GoogleSignInHelper.
 */
package com.rensavia.rensavia.object.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityDPLogin;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityLogin;
import com.rensavia.rensavia.domain.result.ItemResultBase;
import com.rensavia.rensavia.domain.result.ItemResultFBLogin;
import com.rensavia.rensavia.domain.result.ItemResultIGLogin;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.object.InAppPurchaseManager;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnimationFactory;
import com.rensavia.rensavia.utils.GoogleSignInHelper;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;

import java.util.Arrays;

import org.json.JSONObject;

public class MainPresenter {

    /**
     * Created in init. It is passed to ApiResponseParser.login for the Facebook and Google flows,
     * and its IabHelper receives activity results in onActivityResult.
     */
    private InAppPurchaseManager socialLoginHelper;
    /**
     * Its buildLayout fills the layout fields of the Views holder; bindButtons and
     * animateInRunnable both dereference those fields and rely on it having done so.
     */
    private LoginPageBuilder buttonBar;

    /**
     * Mutable state shared by the presenter and its callbacks: host context, preferences, the
     * buttons and panels from LoginPageBuilder, the SDK callback objects, and the last Facebook or
     * Google profile, which the login callbacks read back when the server replies.
     */
    class Views {
        Context context;
        MainView mainView;
        SharedPreferences preferences;
        RelativeLayout facebookButton;
        RelativeLayout googleSignOutButton;
        RelativeLayout deviceLoginButton;
        RelativeLayout loginButton;
        RelativeLayout dpLoginButton;
        LinearLayout buttonPanel;
        LinearLayout titlePanel;

        /**
         * Set by fbGraphCallback before loginFacebook runs; fbLoginCallback reads it again to
         * store the name, id and image.
         */
        ItemResultFBLogin fbLoginData;
        CallbackManager callbackManager;
        GoogleSignInHelper googleSignInHelper;
        /**
         * Set by googleSignInCallback before loginGoogle runs; googleLoginCallback stores its
         * fields after a successful server login.
         */
        ItemResultIGLogin googleLoginData;
    }

    private Views views;


    /**
     * Order matters here. views and callbackManager must exist before buildLayout and the Facebook
     * callback registration, and buildLayout must fill the button fields before they are hidden
     * and bound. The context is cast to FragmentActivity here and to Activity elsewhere, so it
     * must be an activity.
     */
    void init(Context context, MainView mainView) {

        views = new Views();
        views.context = context;
        views.mainView = mainView;

        views.preferences = AppApplication.preferences;
        views.callbackManager = CallbackManager.Factory.create();

        socialLoginHelper = new InAppPurchaseManager(views.context);


        buttonBar = new LoginPageBuilder();


        buttonBar.buildLayout(this.views);
        // Four of the five buttons start hidden and only loginButton keeps its layout visibility;
        // the guest check may later reveal deviceLoginButton.
        views.dpLoginButton.setVisibility(View.GONE);
        views.facebookButton.setVisibility(View.GONE);
        views.googleSignOutButton.setVisibility(View.GONE);
        views.deviceLoginButton.setVisibility(View.GONE);

        bindButtons();

        // The runnable reads measured heights, which are only set after a layout pass, so it is
        // posted with a 200 ms delay rather than run inline.
        handler.postDelayed(animateInRunnable, 200);

        com.facebook.login.LoginManager.getInstance().registerCallback(views.callbackManager, fbLoginResultCallback);

        // Asks the server whether guest login is open; guestCheckCallback then shows or hides the
        // device button.
        checkGuest();

        views.googleSignInHelper = new GoogleSignInHelper((FragmentActivity) views.context, views.context.getString(R.string.google_server_oauth_client_id), googleSignInCallback, googleConnectionListener);
    }

    /**
     * Passes every result to all three handlers without filtering by request code, so Facebook
     * login, Google sign-in and the IabHelper each see the same triple.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (views.callbackManager != null) {
            views.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (views.googleSignInHelper != null) {
            views.googleSignInHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (socialLoginHelper != null && socialLoginHelper.getIabHelper() != null) {
            socialLoginHelper.getIabHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }

    void onResume() {
        if (socialLoginHelper != null) {
            socialLoginHelper.dispose();
        }
    }

    /**
     * Cancels the pending entrance animation so it cannot run against views after the host is
     * destroyed.
     */
    void onDestroy() {
        handler.removeCallbacks(animateInRunnable);
    }

    /**
     * An empty or missing "character" preference sends the user to the duty page; any other value
     * opens the home page.
     */
    private void proceedAfterLogin(){
        if("".equals(views.preferences.getString("character", ""))) {
            openDutyPage();
        }
        else {
            openHomePage();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the login screen and everything beneath it from
     * the back stack, so Back from home cannot return here.
     */
    private void openHomePage(){
        Intent it = new Intent(views.context, ActivityHomePage.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.context.startActivity(it);
    }

    /**
     * Starts the duty screen without finishing the current activity, so the login screen stays
     * beneath it. The title and content come from string resources and the header extra is empty.
     */
    private void openDutyPage(){
        Intent intent = new Intent(views.context, ActivityDuty.class);
        intent.putExtra("Title_String", views.context.getString(R.string.duty_title));
        intent.putExtra("Header_String", "");
        intent.putExtra("Content_String", views.context.getString(R.string.duty_info));
        views.context.startActivity(intent);
    }

    /**
     * Builds a member payload holding the device token and UUID and checksums it under the
     * guest-check API name. It then serialises the payload, encodes it with that name, and posts
     * it with the name as txid. Every request method below follows this shape.
     */
    private void checkGuest(){
        RequestDispatcher requestDispatcher = new RequestDispatcher(views.context);

        String api = views.context.getString(R.string.api_check_guest);

        LearnerUtils learnerUtils = new LearnerUtils();

        ItemResultBase itemResultCheckGuest =  new ItemResultMember();
        itemResultCheckGuest.deviceToken = learnerUtils.addField(LearnerUtils.getDeviceToken());
        itemResultCheckGuest.deviceUUID = learnerUtils.addField(DeviceUtils.getDeviceUuid(views.context));

        // The constant "A" comes after the device fields and before makeChecksum in every request
        // builder, so moving it changes what had been added when the checksum is made.
        learnerUtils.addField("A");

        itemResultCheckGuest.checksum = learnerUtils.makeChecksum(api);


        // Serialisation runs after checksum is assigned, so the checksum is part of the JSON that
        // gets encoded.
        String data = new Gson().toJson(itemResultCheckGuest);
        RequestParams estimatedParams = new RequestParams();
        estimatedParams.put("data",LearnerUtils.encodeData(data,api));
        estimatedParams.put("txid", api);
        requestDispatcher.setListener(guestCheckCallback);
        requestDispatcher.executeRequest(views.context.getString(R.string.server_domain), estimatedParams, true, false);

    }

    /**
     * Same payload as checkGuest, but built on a plain ItemResultBase under the device-login API
     * name; the reply goes to deviceLoginCallback.
     */
    private void loginDevice() {

        RequestDispatcher requestDispatcher = new RequestDispatcher(views.context);

        String api = views.context.getString(R.string.api_device_login);

        LearnerUtils learnerUtils = new LearnerUtils();

        ItemResultBase itemResult =  new ItemResultBase();
        itemResult.deviceToken = learnerUtils.addField(LearnerUtils.getDeviceToken());
        itemResult.deviceUUID = learnerUtils.addField(DeviceUtils.getDeviceUuid(views.context));

        learnerUtils.addField("A");

        itemResult.checksum = learnerUtils.makeChecksum(api);


        String data = new Gson().toJson(itemResult);
        RequestParams estimatedParams = new RequestParams();
        estimatedParams.put("data",LearnerUtils.encodeData(data,api));
        estimatedParams.put("txid", api);
        requestDispatcher.setListener(deviceLoginCallback);

        requestDispatcher.executeRequest(views.context.getString(R.string.server_domain), estimatedParams, true, false);

    }

    /**
     * Adds the id, name and email, then the device token, UUID, "A" and version, in that order,
     * before makeChecksum. The profile object itself is mutated and then serialised as the request
     * body.
     */
    private void loginFacebook(ItemResultFBLogin fbLoginResult) {

        RequestDispatcher requestDispatcher = new RequestDispatcher(views.context);

        String api = views.context.getString(R.string.api_login_fb);

        LearnerUtils learnerUtils = new LearnerUtils();

        // The profile fields only feed the checksum; their values are sent unchanged
        learnerUtils.addField(fbLoginResult.fbId);
        learnerUtils.addField(fbLoginResult.name);
        learnerUtils.addField(fbLoginResult.email);
        fbLoginResult.deviceToken = learnerUtils.addField(LearnerUtils.getDeviceToken());
        fbLoginResult.deviceUUID = learnerUtils.addField(DeviceUtils.getDeviceUuid(views.context));

        learnerUtils.addField("A");

        // The fixed version string is both stored in the payload and added as the last field
        // before the checksum.
        fbLoginResult.version = learnerUtils.addField("1.24.0");

        fbLoginResult.checksum = learnerUtils.makeChecksum(api);

        String data = new Gson().toJson(fbLoginResult);
        RequestParams estimatedParams = new RequestParams();
        estimatedParams.put("data",LearnerUtils.encodeData(data,api));
        estimatedParams.put("txid", api );
        requestDispatcher.setListener(fbLoginCallback);
        requestDispatcher.executeRequest(views.context.getString(R.string.server_domain), estimatedParams, true, false);
    }

    /**
     * Mirrors loginFacebook field for field, using the Google id and the Google login API name;
     * the reply goes to googleLoginCallback.
     */
    private void loginGoogle(ItemResultIGLogin googleLoginResult){


        RequestDispatcher requestDispatcher = new RequestDispatcher(views.context);

        String api = views.context.getString(R.string.api_login_ig);

        LearnerUtils learnerUtils = new LearnerUtils();

        // The profile fields only feed the checksum; their values are sent unchanged
        learnerUtils.addField(googleLoginResult.googleId);
        learnerUtils.addField(googleLoginResult.name);
        learnerUtils.addField(googleLoginResult.email);
        googleLoginResult.deviceToken = learnerUtils.addField(LearnerUtils.getDeviceToken());
        googleLoginResult.deviceUUID = learnerUtils.addField(DeviceUtils.getDeviceUuid(views.context));

        learnerUtils.addField("A");

        googleLoginResult.version = learnerUtils.addField("1.24.0");

        googleLoginResult.checksum = learnerUtils.makeChecksum(api);

        String data = new Gson().toJson(googleLoginResult);
        RequestParams estimatedParams = new RequestParams();
        estimatedParams.put("data",LearnerUtils.encodeData(data,api));
        estimatedParams.put("txid", api );
        Log.d("KF", "params = "+  new Gson().toJson(googleLoginResult));
        requestDispatcher.setListener(googleLoginCallback);
        requestDispatcher.executeRequest(views.context.getString(R.string.server_domain), estimatedParams, true, false);

    }


    /**
     * When parser.login succeeds, stores the token, name and uuid from the parser with member_type
     * "device" and is_member_login false. It then shows a confirm dialog, and routing to the next
     * screen happens only when the user presses OK.
     */
    private RequestDispatcher.ResultListener deviceLoginCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseData, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(views.context, manager);
            if (parser.login(responseData, views.context.getString(R.string.api_device_login), null)) {
                String memberToken = parser.getCached("memberToken");
                SharedPreferences.Editor editor = views.preferences.edit();
                editor.putString("member_token", memberToken);
                editor.putString("member_type", "device");
                editor.putString("member_name", parser.getCached("name"));
                editor.putString("member_uuid", parser.getCached("uuid"));
                editor.putBoolean("is_member_login", false);
                // commit writes synchronously before returning, unlike apply, so the values are on
                // disk before the dialog appears.
                editor.commit();

                DialogHelper dialogHelper = new DialogHelper();

                dialogHelper.showConfirm(views.context, views.context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                        dialog.dismiss();

                        // The home branch here differs from proceedAfterLogin: it starts the
                        // activity without clearing the task and finishes the current one instead,
                        // while the duty branch leaves it open.
                        if("".equals(views.preferences.getString("character", ""))) {
                            openDutyPage();
                        }
                        else {
                            Intent it = new Intent(views.context, ActivityHomePage.class);
                            views.context.startActivity(it);
                            ((Activity)views.context).finish();
                        }
                    }
                },  views.context.getString(R.string.alert_button_cancel), null, "訪客登入僅能試用五天，試用到期後，請註冊正式版。");
            }
        }
    };
    /**
     * The isOpen result sets the device button to VISIBLE or GONE; both branches return early if
     * the button field is null.
     */
    private RequestDispatcher.ResultListener guestCheckCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseData, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(views.context, manager);
            if (parser.isOpen(responseData, views.context.getString(R.string.api_check_guest))) {
                if(views.deviceLoginButton == null)
                    return;
                views.deviceLoginButton.setVisibility(View.VISIBLE);
            }
            else{
                if(views.deviceLoginButton == null)
                    return;
                views.deviceLoginButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only the token comes from the server reply. The name, id and image come from the locally
     * kept Facebook profile, and the whole profile is also saved as JSON under facebook_data
     * before routing.
     */
    private RequestDispatcher.ResultListener fbLoginCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseData, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(views.context, manager);
            if (parser.login(responseData, views.context.getString(R.string.api_login_fb), socialLoginHelper)) {

                String memberToken = parser.getCached("memberToken");
                SharedPreferences.Editor editor = views.preferences.edit();
                editor.putString("member_token", memberToken);
                editor.putString("member_type", "facebook");
                editor.putString("member_name", views.fbLoginData.name);
                editor.putString("member_uuid", views.fbLoginData.fbId);
                editor.putString("member_image", views.fbLoginData.fb_image);
                editor.putBoolean("is_member_login", false);
                editor.putString("facebook_data", new Gson().toJson(views.fbLoginData));
                editor.commit();

                proceedAfterLogin();
            }
        }
    };

    /**
     * Same as fbLoginCallback with the Google profile fields, member_type "google" and the
     * google_data key.
     */
    private RequestDispatcher.ResultListener googleLoginCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseData, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(views.context, manager);
            if (parser.login(responseData, views.context.getString(R.string.api_login_ig), socialLoginHelper)) {

                String memberToken = parser.getCached("memberToken");
                SharedPreferences.Editor editor = views.preferences.edit();
                editor.putString("member_token", memberToken);
                editor.putString("member_type", "google");
                editor.putString("member_name", views.googleLoginData.name);
                editor.putString("member_uuid", views.googleLoginData.googleId);
                editor.putString("member_image", views.googleLoginData.google_image);
                editor.putBoolean("is_member_login", false);
                editor.putString("google_data", new Gson().toJson(views.googleLoginData));
                editor.commit();

                proceedAfterLogin();
            }
        }
    };



    /**
     * After the SDK login succeeds, requests id, name, link, gender and email from the Graph API;
     * the server login starts only from fbGraphCallback. Cancel does nothing.
     */
    private FacebookCallback fbLoginResultCallback = new FacebookCallback<com.facebook.login.LoginResult>() {
        @Override
        public void onSuccess(com.facebook.login.LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), fbGraphCallback);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,link,gender,email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            // On an authorization error while a token is held, logs out so the next button press
            // starts a fresh login.
            if(error instanceof FacebookAuthorizationException) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    com.facebook.login.LoginManager.getInstance().logOut();
                }
            }
        }
    };

    /**
     * Copies the id, name, gender and email with optString, so absent keys become empty strings.
     * It formats the id into a string resource to get the picture link, then starts the server
     * login.
     */
    private GraphRequest.GraphJSONObjectCallback fbGraphCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            Log.d("KF", "Facebook = " + object.toString());
            views.fbLoginData = new ItemResultFBLogin();
            views.fbLoginData.fbId = object.optString("id");
            views.fbLoginData.name = object.optString("name");
            views.fbLoginData.gender = object.optString("gender");
            views.fbLoginData.email = object.optString("email");
            String imageLink = views.context.getString(R.string.facebook_picture_link);
            views.fbLoginData.fb_image = String.format(imageLink, views.fbLoginData.fbId);

            loginFacebook(views.fbLoginData);
        }
    };

    /**
     * Proceeds only when the second argument equals "0"; any other value leaves googleLoginData
     * unchanged and sends no request.
     */
    private GoogleSignInHelper.SignInCallback googleSignInCallback = new GoogleSignInHelper.SignInCallback() {
        @Override
        public void onSignedIn(com.google.android.gms.auth.api.signin.GoogleSignInResult result, String googleServerAuthCode) {
            Log.d("KF", "Google = " + result.getSignInAccount().getDisplayName() + " , " + result.getSignInAccount().getEmail());

            if ("0".equals(googleServerAuthCode)) {
                views.googleLoginData = new ItemResultIGLogin();
                views.googleLoginData.googleId = result.getSignInAccount().getId();
                views.googleLoginData.name = result.getSignInAccount().getDisplayName();
                views.googleLoginData.email = result.getSignInAccount().getEmail();
                views.googleLoginData.google_image = result.getSignInAccount().getPhotoUrl().toString();

                loginGoogle(views.googleLoginData);
            }
        }
    };

    /**
     * Hands connection failures back to the same helper that owns the client.
     */
    private GoogleApiClient.OnConnectionFailedListener googleConnectionListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
            views.googleSignInHelper.resolveConnectionFailure(result);
        }
    };

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * presenter.
     */
    private Handler handler = new Handler();
    /**
     * Animates each panel by an offset equal to its measured height and makes both visible. It
     * then requests SMS permissions, so the permission prompt follows the start of the animation.
     */
    private Runnable animateInRunnable = new Runnable() {
        @Override
        public void run() {
            views.buttonPanel.setAnimation(AnimationFactory.fadeInFromTop(views.buttonPanel.getMeasuredHeight()));
            views.buttonPanel.setVisibility(View.VISIBLE);

            views.titlePanel.setAnimation(AnimationFactory.slideIn(views.titlePanel.getMeasuredHeight()));
            views.titlePanel.setVisibility(View.VISIBLE);

            requestSmsPermission();
        }
    };

    /**
     * Each button uses a 1500 ms ThrottledClickListener, so repeated taps within that window start
     * one action.
     */
    private void bindButtons() {

        views.facebookButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // The login result returns through onActivityResult to callbackManager and then to
                // fbLoginResultCallback.
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions((Activity)views.context, Arrays.asList("public_profile", "user_friends"));
            }
        });

        views.googleSignOutButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // Starts Google sign-in; the outcome arrives through onActivityResult and then
                // googleSignInCallback.
                views.googleSignInHelper.startSignIn();
            }
        });

        views.deviceLoginButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                loginDevice();
            }
        });

        views.loginButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // Opens the account login screen with a fade transition, leaving this activity on
                // the stack.
                Intent i = new Intent(views.context, ActivityLogin.class);
                views.context.startActivity(i);
                ((Activity)views.context).overridePendingTransition(R.anim.anim_alpha_show, R.anim.anim_activity_out);
            }
        });

        views.dpLoginButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                Intent i = new Intent(views.context, ActivityDPLogin.class);
                views.context.startActivity(i);
                ((Activity)views.context).overridePendingTransition(R.anim.anim_alpha_show, R.anim.anim_activity_out);
            }
        });

    }

    /**
     * Runs only on API 23 and later, where runtime permissions exist; 123 is the request code the
     * activity sees in its permission result.
     */
    void requestSmsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DeviceUtils.requestPermissionsIfNeeded((Activity) views.context,
                    123,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS);
        }
    }

}
