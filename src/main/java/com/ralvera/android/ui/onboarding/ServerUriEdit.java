/*
 * Text field for the server address that offers a dropdown of preset addresses from a string array
 * resource. Every constructor runs the same setup: hint texts, URI input type, one line, the
 * suggestion adapter and a starting value. The value is the debug server address in debug or test
 * mode and the default address otherwise. Outside debug and test mode the field is hidden, so
 * users there always use the default address.
 */
package com.ralvera.android.ui.onboarding;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.ralvera.UserInfo;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

public class ServerUriEdit extends AutoCompleteTextView {

    public ServerUriEdit(Context context) {
        super(context);
        configure();
    }

    public ServerUriEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ServerUriEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    private void configure() {
        setHint("Server");
        setCompletionHint("Select server");
        setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        setLines(1);
        // A threshold of zero asks for suggestions without typing; AutoCompleteTextView applies a
        // threshold of at least 1.
        setThreshold(0);
        String[] suggestions = getResources().getStringArray(R.array.global__server_uri_hints);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_dropdown_item_1line, suggestions
        );
        setAdapter(adapter);
        Context context = getContext();

        UserInfo settings = WiperApplication.getInstance().getConfig();
        setText(settings.debugMode || settings.testMode
                ? context.getResources().getString(R.string.global__debug_server_uri)
                : context.getResources().getString(R.string.global__default_server_uri));
        settings = WiperApplication.getInstance().getConfig();
        ViewUtils.setVisibleOrGone(this, settings.debugMode || settings.testMode);
    }

}
