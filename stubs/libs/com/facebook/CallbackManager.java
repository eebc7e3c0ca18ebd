// Stand-in for the Facebook SDK's CallbackManager: hands the activity results of the Facebook screens (login,
// share) to whichever stand-in asked for them under that request code.
package com.facebook;

import android.content.Intent;
import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
    /** Turns one Facebook screen's activity result into calls on the app's FacebookCallback. */
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {
    }

    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns whether the result was a Facebook screen's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.onResult(resultCode, data);
        return true;
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
