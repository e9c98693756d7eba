/*
 * Watches the external-storage Pictures/Screenshots directory through ScreenshotObserver2 and, for
 * each new screenshot, tells the current session about the chat in the foreground. The file
 * callback posts its work to the main thread, where it reads the current session and the
 * foreground activity. A ScreenshotNotifierTask is computed only when a session exists and that
 * activity is a ChatActivity, and a failure of that task is only logged.
 */
package com.ralvera;

import android.app.Activity;
import android.os.Environment;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.chat.ChatActivity;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class ScreenshotObserver {
    private static final String screenshotDirName = "Pictures" + File.separator + "Screenshots";
    final WiperApplication app;
    private final ScreenshotObserver2 observer;
    private static final Logger LOG = LoggerFactory.getLogger(ScreenshotObserver.class);

    public ScreenshotObserver(final WiperApplication app) {
        this.app = app;
        observer = new ScreenshotObserver2(new File(Environment.getExternalStorageDirectory(), screenshotDirName)) {
            @Override
            protected final void onScreenshot(final File file) {
                LOG.debug("New screenshot image saved: {}", file);
                // The session and the activity stack are read inside this Runnable on the main
                // thread, not on the thread that reported the file.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public final void run() {
                        Optional<WiperClient> clientOpt = Optional.fromNullable(app.getCurrentSession());
                        // transform yields an Optional of an Optional; flatten collapses it to
                        // absent when nothing is in the foreground or the foreground activity is
                        // not a chat.
                        Optional<AccountId> userIdOpt = OptionalUtils.flatten(app.activityStack.foreground.transform(ChatActivityFunction.INSTANCE));
                        if(clientOpt.isPresent() && userIdOpt.isPresent()) {
                            ScreenshotNotifier notifier = clientOpt.get().screenshotNotifier;
                            AccountId userId = userIdOpt.get();
                            Futures.logFailure(new ScreenshotNotifierTask(notifier, userId).compute());
                        }
                    }
                });
            }
        };
    }
    
    
    static final class ChatActivityFunction implements Function<Activity, Optional<AccountId>> {
        public static ChatActivityFunction INSTANCE = new ChatActivityFunction();
        
        private ChatActivityFunction() { }

        @Override
        public final Optional<AccountId> apply(final Activity activity) {
            return activity instanceof ChatActivity
                ? Optional.of(((ChatActivity)activity).getChatId())
                : Optional.<AccountId>absent();
        }
    }
    
}
