// Stand-in for the Facebook SDK's ShareDialog: shows a link share by sending the link and quote to the Facebook
// app (ACTION_SEND, package com.facebook.katana) for a result; that result, handed to the CallbackManager, ends
// the share: RESULT_OK succeeds, RESULT_CANCELED cancels, anything else fails.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private static final int REQUEST_SHARE = 64207;

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Link content is the only kind this stand-in can send. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        String text = content.getQuote() == null ? "" : content.getQuote();
        if (content.getContentUrl() != null) text = text.isEmpty() ? content.getContentUrl().toString() : text + "\n" + content.getContentUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        fragment.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_SHARE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) callback.onSuccess(new Sharer.Result());
                else if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
                else callback.onError(new FacebookException("Facebook share failed"));
            }
        });
    }
}
