/*
 * Gathers static UI helpers that other screens call. gotoStore opens the app's store page and
 * falls back to the web store. getErrorMessage turns a failed request into one message string, and
 * the processError overloads all pass into the four-argument form, which shows that string in a
 * one-button dialog. The verification entry points each build a Rule, from resource pattern
 * strings or a minimum length, and hand it to setVerification, which attaches a TextWatcher and
 * then runs it once on the field's current text.
 */
package com.alrarix.ovey.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alrarix.ovey.android.R;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.data.v1.AuthResponse;

import retrofit.RetrofitError;

/**
 * Shared UI helpers: the store link, error dialogs and the input checks that switch an icon and a
 * button as the text becomes valid.
 */
public class UIUtil {

    /**
     * Judges a field's whole text. setVerification calls it on every change, including with the
     * empty string when the field is cleared.
     */
    private interface Rule {
        boolean isValid(String text);
    }

    /**
     * Tries the market: scheme first so a store app takes the link, then falls back to the web
     * store page with the same package id. NEW_TASK is added because the context need not be an
     * Activity.
     */
    public static void gotoStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The server's AuthResponseCode text, or the given message when the server answered with the
     * given code. Without an AuthResponse from the server the given message is used, or a
     * network-failure text when there is none.
     */
    public static String getErrorMessage(Throwable error, String message, AuthResponseCode code) {
        // Only an HTTP answer has a body to read, so a failure without a response goes straight to
        // the given message.
        if (error instanceof RetrofitError && ((RetrofitError) error).getResponse() != null) {
            AuthResponse authResponse = null;
            try {
                // getBodyAs converts the error body. A body that is not an AuthResponse throws,
                // which leaves authResponse null and falls through to the given message.
                authResponse = (AuthResponse) ((RetrofitError) error).getBodyAs(AuthResponse.class);
            } catch (RuntimeException e) {
                // not an AuthResponse body
            }
            if (authResponse != null && authResponse.getMessage() != null) {
                // Example: the server answers NO_USER and the caller passed NO_USER with its own
                // text, so that text wins. Any other server code, such as
                // VERIFICATION_EXCEED_LIMIT, returns that code's own text even when a message was
                // given.
                if (message != null && authResponse.getMessage() == code) {
                    return message;
                }
                return authResponse.getMessage().toString();
            }
        }
        // Reached when no server code could be read. A given message is chosen ahead of both the
        // network text and the generic text.
        if (message != null) {
            return message;
        }
        // The network text is used only when no message was given and the failure is of kind
        // NETWORK. Every other case gets the generic text.
        if (error instanceof RetrofitError && ((RetrofitError) error).getKind() == RetrofitError.Kind.NETWORK) {
            return "네트워크 연결 상태를 확인해주세요.";
        }
        return "오류가 발생하였습니다";
    }

    public static void processError(Context context, Throwable error) {
        processError(context, error, null, null);
    }

    public static void processError(Context context, Throwable error, String message) {
        processError(context, error, message, null);
    }

    /**
     * The positive button has a null listener, so tapping it only dismisses the dialog.
     */
    public static void processError(Context context, Throwable error, String message, AuthResponseCode code) {
        new AlertDialog.Builder(context)
                .setMessage(getErrorMessage(error, message, code))
                .setPositiveButton("확인", null)
                .show();
    }

    public static void setEmailVerification(EditText editText, ImageView icon, View button) {
        setVerification(editText, icon, button, R.drawable.email_icon_on, R.drawable.email_icon_off,
                patternRule(editText.getContext(), R.string.email_pattern));
    }

    public static void setCellphoneVerification(EditText editText, ImageView icon, View button) {
        setVerification(editText, icon, button, R.drawable.phone_icon_on, R.drawable.phone_icon_off,
                patternRule(editText.getContext(), R.string.cellphone_pattern));
    }

    /**
     * A single field that accepts either form: the rule passes when the text matches the e-mail
     * pattern or the cellphone pattern, and the e-mail icons serve for both.
     */
    public static void setEmailCellphoneVerification(EditText editText, ImageView icon, View button) {
        setVerification(editText, icon, button, R.drawable.email_icon_on, R.drawable.email_icon_off,
                patternRule(editText.getContext(), R.string.email_pattern, R.string.cellphone_pattern));
    }

    public static void setPasswordVerification(EditText editText, ImageView icon, View button) {
        // A password counts as valid from six characters on.
        setLengthVerification(editText, icon, button, R.drawable.password_icon_on, R.drawable.password_icon_off, 6);
    }

    public static void setLengthVerification(EditText editText, ImageView icon, View button, int onIcon, int offIcon, final int minLength) {
        setVerification(editText, icon, button, onIcon, offIcon, new Rule() {
            @Override
            public boolean isValid(String text) {
                // minLength is captured once, when the rule is built, and compared with the char
                // count of each new text.
                return text.length() >= minLength;
            }
        });
    }

    /**
     * Valid when the whole text matches one of the given pattern strings.
     */
    private static Rule patternRule(Context context, int... patternIds) {
        // Pattern strings are read from resources once, when the rule is built, and not on each
        // keystroke.
        final String[] patterns = new String[patternIds.length];
        for (int i = 0; i < patternIds.length; i++) {
            patterns[i] = context.getString(patternIds[i]);
        }
        return new Rule() {
            @Override
            public boolean isValid(String text) {
                for (String pattern : patterns) {
                    // String.matches needs the whole text to match, so a valid value with extra
                    // characters after it fails.
                    if (text.matches(pattern)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Shows the on icon and enables the button while the text passes the rule, from the current
     * text on. Icon and button may be null.
     */
    private static void setVerification(final EditText editText, final ImageView icon, final View button,
                                        final int onIcon, final int offIcon, final Rule rule) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both views get the same verdict, so the icon cannot show valid while the button
                // stays disabled.
                boolean valid = rule.isValid(s.toString());
                if (icon != null) {
                    icon.setImageResource(valid ? onIcon : offIcon);
                }
                if (button != null) {
                    button.setEnabled(valid);
                }
            }
        };
        // Calling a verification method again on the same field adds a further watcher beside the
        // first one, and both run on each change.
        editText.addTextChangedListener(watcher);
        // Running the watcher once by hand sets the icon and the button from the text already in
        // the field. Without it they keep their layout state until the first edit.
        watcher.afterTextChanged(editText.getText());
    }
}
