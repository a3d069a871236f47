/*
 * Stand-in for the Facebook SDK's CallbackManager: hands an activity result, by its request code,
 * to the callback that login or a dialog registered for that code.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in the Facebook SDK, CallbackManager is an interface and Factory.create returns an
 * implementation of it.
 */
public class CallbackManager {
    public static final int LOGIN = 0xFB01, SHARE = 0xFB02, GAME_REQUEST = 0xFB03;

    /** Turns the data of an OK result into the success value; may throw FacebookException. */
    public interface Reader<T> {
        T read(Intent data);
    }

    private interface Handler {
        void handle(int resultCode, Intent data);
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** An ERROR extra means error, then RESULT_OK means success and anything else cancel. */
    public <T> void register(int requestCode, FacebookCallback<T> callback, Reader<T> reader) {
        handlers.put(requestCode, (resultCode, data) -> {
            Intent result = data != null ? data : new Intent();
            String error = result.getStringExtra(FacebookActivity.ERROR);
            if (error == null && resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            T value = null;
            try {
                if (error != null) throw new FacebookException(error);
                value = reader.read(result);
            } catch (FacebookException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(value);
        });
    }

    /** Returns false when no callback waits for this request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.handle(resultCode, data);
        return true;
    }
}
