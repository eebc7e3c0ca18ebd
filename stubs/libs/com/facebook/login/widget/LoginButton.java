// Stand-in for the Facebook SDK's LoginButton: a button that, when clicked, asks its activity for the Facebook login
// screen (action "com.facebook.LOGIN", request code 64206). That screen's activity result, handed to the
// CallbackManager, ends the login: RESULT_OK with the extra "access_token" succeeds with that token (a run or test
// returns it the way an activity result is returned), RESULT_CANCELED cancels, anything else fails.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private static final int REQUEST_LOGIN = 64206;

    private final ArrayList<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = activity();
                if (activity == null) return;
                Intent intent = new Intent("com.facebook.LOGIN");
                intent.putStringArrayListExtra("permissions", readPermissions);
                activity.startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_LOGIN, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("access_token");
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && token != null) {
                    AccessToken accessToken = new AccessToken(token);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onError(new FacebookException("Facebook login returned no access token"));
                }
            }
        });
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
