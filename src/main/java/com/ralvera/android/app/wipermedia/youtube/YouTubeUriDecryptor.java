package com.ralvera.android.app.wipermedia.youtube;

import com.ralvera.MainThreadExecutor;
import android.content.Context;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.CodeStyle;
import com.ralvera.GeneralUtils;

import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YouTubeUriDecryptor {
	//@formatter:off
	private static final String PAGE_FORMAT =
		"<html><script>\n" +
		"%1$s\n\n" +
		"    function decrypt(videoID) {\n" +
		"        var callback = %2$s;\n" +
		"        try { \n" +
		"            var html = callback.getHtml(videoID);\n" +
		"            console.log('Got html for videoID ' + videoID); " +
		"            var result =  extractYoutubeStream(html);\n" +
		"            console.log('Got result for videoID ' + videoID + ', url = ' + result); " +
		"            callback.setResult(videoID, result);\n" +
		"        } catch(err) {\n" +
		"            callback.catchFailure(videoID, err);\n" +
		"        }" +
		"    }\n" +
		"</script><html>";
    //@formatter:on

    private static final Logger log = LoggerFactory.getLogger(YouTubeUriDecryptor.class);
    private static final String callbackVarName = RandomStringUtils.randomAlphabetic(32);

	private final WebView webView;
	private final Map<String, ExtractData> results = Maps.newHashMap();

	private String currentSignature = "";
	private final Executor triggerExtractExecutor = MainThreadExecutor.getInstance();
    private Optional<SettableFuture<Void>> signatureReloading = Optional.absent();

    public YouTubeUriDecryptor(Context context) {
        webView = new WebView(Validate.notNull(context));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new DebugWebChromeClient());
        webView.setWebViewClient(new DebugWebViewClient());
        webView.addJavascriptInterface(new JSInterface(), callbackVarName);
    }

    public ListenableFuture<String> decrypt(String videoID, String html, String signatureFunction) {
		synchronized (this) {
			log.debug("Extracting uri for video ID: {}", videoID);
            ExtractData data = results.get(videoID);
            if (data == null) {
                data = ExtractData.of(html);
                results.put(videoID, data);
				triggerUriExtractor(videoID, signatureFunction);
			}

			return data.extractedUri;
		}
	}

    private void triggerUriExtractor(final String videoID, final String signatureFunction) {
        Futures.addCallback(maybeReloadSignature(signatureFunction), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                webView.loadUrl("javascript:decrypt('" + StringEscapeUtils.escapeEcmaScript(videoID) + "');");
            }

            @Override
            public void onFailure(Throwable t) {
                log.error("Failure reloading signature: ", t);
                webView.loadUrl("javascript:extract('" + StringEscapeUtils.escapeEcmaScript(videoID) + "');");
            }
        }, triggerExtractExecutor);
	}

    private ListenableFuture<Void> maybeReloadSignature(final String signatureFunction) {
        ListenableFuture<Void> result;

        if (signatureReloading.isPresent()) {
            log.debug("Signature is reloading...");
            result = signatureReloading.get();
        } else {
            if (ObjectUtils.notEqual(currentSignature, signatureFunction)) {
                log.debug("Starting signature reload");
                final SettableFuture<Void> loading = SettableFuture.create();
                signatureReloading = Optional.of(loading);
                result = loading;

                triggerExtractExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        currentSignature = signatureFunction;
                        webView.loadData(createPage(signatureFunction), "text/html", null);
                    }
                });
            } else {
                result = Futures.immediateFuture(GeneralUtils.nullVoid);
            }
        }

        return result;
    }

    private ExtractData popResult(String videoID) {
		return results.remove(videoID);
	}

	private class JSInterface {
		@JavascriptInterface
		public String getHtml(String videoID) {
            return results.get(videoID).getPageHtml();
		}

		@JavascriptInterface
		public void setResult(String videoID, String result) {
            popResult(videoID).setResult(result);
		}

		@JavascriptInterface
		public void catchFailure(String videoID, String failureMessage) {
			popResult(videoID).setFailure(CodeStyle.stubException(failureMessage));
		}
	}

    private class DebugWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (StringUtils.startsWith(url, "data:text/html")) {
                log.warn("Finished loading signature");

                if (signatureReloading.isPresent()) {
                    log.debug("Signature reloaded!");
                    signatureReloading.get().set(GeneralUtils.nullVoid);
                    signatureReloading = Optional.absent();
                }
            } else {
                log.warn("Finished loading url: {}", url);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            log.error("Got error: code [{}], description [{}], url [{}]", errorCode, description, failingUrl);
            if (StringUtils.startsWith(failingUrl, "data:text/html") && signatureReloading.isPresent()) {
                signatureReloading.get().setException(CodeStyle.stubException("Failure"));
                signatureReloading = Optional.absent();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private static class ExtractData {
        private final SettableFuture<String> extractedUri = SettableFuture.create();
        private final String pageHtml;

        public void setResult(String result) {
            this.extractedUri.set(result);
        }

        public void setFailure(Throwable failure) {
            this.extractedUri.setException(failure);
        }

        public static ExtractData of(String pageHtml) {
            return new ExtractData(pageHtml);
        }

        private ExtractData(String pageHtml) {
            this.pageHtml = pageHtml;
        }

        public SettableFuture<String> getExtractedUri() {
            return extractedUri;
        }

        public String getPageHtml() {
            return pageHtml;
        }
    }

    private static class DebugWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            log.warn("JSConsole: {}", consoleMessage.message());
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            log.warn("JSAlert: {}", message);
            return false;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return !isDialog && !isUserGesture;
        }
    }

    private static String createPage(String signatureFunction) {
        return String.format(PAGE_FORMAT, signatureFunction, callbackVarName);
    }
}
