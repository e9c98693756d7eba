/*
 * Performs HTTP for the Wiper API on OkHttp: JSON requests are posted and parsed on a three-thread
 * pool, multipart uploads run one at a time on a single thread, and file downloads on another
 * three-thread pool, each returning a future. Upload and download tasks report progress through
 * the listeners they inherit and can cancel their OkHttp call. Cookies live in one CookieManager,
 * set as the client's cookie handler with localhost accepted freely, and an interceptor rewrites
 * each request's Cookie headers from that store.
 */
package com.ralvera;

import com.google.common.collect.Iterables;
import org.apache.commons.lang3.StringUtils;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WiperHttpClient2 implements WiperHttpClient {
	
	/**
	 * Shared across instances, so each client gets its own numbered logger, the first being
	 * 'OkHttp #1'.
	 */
	private static final AtomicInteger            idCounter             = new AtomicInteger(0);
	/**
	 * Used both as the request body type and as the only response type accepted as JSON.
	 */
	private static final MediaType                JSON_TYPE             = MediaType.parse("application/json; charset=UTF-8");
	
	private final Logger                          logger                = LoggerFactory.getLogger("OkHttp #" + idCounter.incrementAndGet());
	private final ListeningExecutorService              apiExecutor           = BackgroundExecutors.wrap(Executors.newFixedThreadPool(3, NamedThreadFactory.createNamed("HTTP Api Worker")));
	private final ListeningExecutorService              downloadExecutor      = BackgroundExecutors.wrap(Executors.newFixedThreadPool(3, NamedThreadFactory.createNamed("HTTP Download Worker")));
	/**
	 * A single thread means uploads never overlap; later ones wait in the pool's queue.
	 */
	private final ListeningExecutorService              uploadExecutor        = BackgroundExecutors.wrap(Executors.newFixedThreadPool(1, NamedThreadFactory.createNamed("HTTP Upload Worker")));
	
	private final CookieManager                   cookieManager;
	private final OkHttpClient                    httpClient;
	
	/**
	 * Constructs new WiperHttpClient2
	 * @param baseUrl - base server url
	 */
	public WiperHttpClient2(final String baseUrl) {
		this(baseUrl, null);
	}
	
	/**
	 * Constructs new WiperHttpClient2
	 * @param baseUrl - base server url
	 * @param cookieStore - optional custom cookie store, may be <b>null</b>
	 */
	public WiperHttpClient2(final String baseUrl, final CookieStore cookieStore) {
		super();
		
		// Cookies from host localhost are accepted regardless of the original-server rule, which
		// still decides for every other host.
		final CookiePolicy localhostRelaxedPolicy = LocalhostCookiePolicy.wrap(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		// A null store makes CookieManager fall back to its default in-memory store.
		this.cookieManager = new CookieManager(cookieStore, localhostRelaxedPolicy);
		
		this.httpClient = UserAgentClientFactory.create(baseUrl).setCookieHandler(cookieManager);
		// The interceptor fills Cookie headers from the same manager's store.
		this.httpClient.interceptors().add(new CookieInterceptor(cookieManager));
	}
	
	@Override
	public <T> ListenableFuture<T> executeRequest(final URI uri, final WiperApiConnection.Request<T> request) {
		// The JSON is built and posted on an API worker thread; any exception thrown in the
		// callable becomes the future's failure.
		return apiExecutor.submit(new Callable<T>() {

			@Override public T call() throws WiperApiException, IOException {
				final String jsonRequest = request.toJson();
				logger.debug("{} <-- {}", uri, request.getClass().getSimpleName());
				
				try {
					final Response response = httpClient.newCall(
																				new Request.Builder()
																					.post(RequestBody.create(JSON_TYPE, jsonRequest))
																					.url(uri.toURL())
																					.build()).execute();
					
					final String                 contentType = response.header("Content-Type");
					final boolean                isSuccessful = response.isSuccessful();
					// A missing or empty Content-Type counts as not JSON; otherwise the parsed
					// type must equal JSON_TYPE, compared null-safely.
					final boolean                isJson = StringUtils.isNotEmpty(contentType) ? 
																			ObjectUtils.equals(MediaType.parse(contentType), JSON_TYPE) : 
																			false;
					
					// Only a successful status with JSON content is parsed; a success with another
					// type and any failing status each close the body and throw an IOException.
					if (isSuccessful && isJson) {
						final String jsonResponse = response.body().string();
						logger.debug("{} --> {}", uri, jsonResponse);
						
						return request.buildResult(jsonResponse);
					} else if (isSuccessful) {
						// Closing the unread body releases the connection before throwing.
						response.body().close();
						throw new IOException("Unknown content type: " + response.header("Content-Type"));
					} else {
						response.body().close();
						throw new IOException("Unexpected status code: " + response.code());
					}
				} catch (final IOException e) {
					// IO and runtime errors are logged and rethrown unchanged; a WiperApiException
					// from buildResult passes through without logging here.
					logger.debug("Got IO error while processing request to {}, request: {}. Exception: {}", 
																				uri, request, GeneralUtils.describeThrowable(e));
					throw e;
				} catch (final RuntimeException e) {
					logger.error("Internal error: {}", GeneralUtils.describeThrowable(e));
					throw e;
				}
			}
		});
	}
	
	@Override
	public <T> ProgressFuture<T> executeRequest(final URI uri, final ResponseHandler<T> callback) {
		try {
			// Building the task turns the URI into a URL, so a malformed URI fails here and is
			// returned as an already failed future rather than thrown.
			final ProgressFutureTask<T> future = ProgressFutureTask.create(new UploadTask<T>(uri, callback));
			uploadExecutor.execute(future);
			return future;
		} catch (final MalformedURLException e) {
			return ProgressFutures.immediateFailure(e);
		}
	}

	@Override
	public ProgressFuture<File> downloadTo(final URI uri, final File file) {
		try {
			// As with uploads, a malformed URI yields an immediately failed future.
			final ProgressFutureTask<File> future = ProgressFutureTask.create(new DownloadTask(uri, file));
			downloadExecutor.execute(future);
			return future;
		} catch (final MalformedURLException e) {
			return ProgressFutures.immediateFailure(e);
		}
	}
	
	@Override
	public String getCookie(final URI uri, final String name) {
		// Returns the value of the first cookie stored for the URI whose name matches, compared
		// null-safely, or null when none does.
		return Iterables.tryFind(cookieManager.getCookieStore().get(uri), new Predicate<HttpCookie>() {
							
							@Override public boolean apply(@Nonnull final HttpCookie cookie) { return StringUtils.equals(cookie.getName(), name); }
							
						})
						.transform(new Function<HttpCookie, String>() {

							@Override public String apply(@Nonnull final HttpCookie cookie) { return cookie.getValue(); }
							
						})
						.orNull();
	}

	@Override
	public void clearCookies() {
		cookieManager.getCookieStore().removeAll();
	}

	static final class LocalhostCookiePolicy implements CookiePolicy {
		
		private final CookiePolicy target;
		
		private LocalhostCookiePolicy(final CookiePolicy target) {
			super();
			this.target = target;
		}
		
		public static LocalhostCookiePolicy wrap(final CookiePolicy target) {
			return new LocalhostCookiePolicy(target);
		}

		@Override
		public boolean shouldAccept(final URI uri, final HttpCookie cookie) {
			// The host match ignores case, so 'LOCALHOST' also passes; a null host falls through
			// to the wrapped policy.
			return StringUtils.equalsIgnoreCase(uri.getHost(), "localhost") || target.shouldAccept(uri, cookie);
		}
		
	}
	
	static final class CookieInterceptor implements Interceptor {
		
		private final CookieManager cookieManager;
		
		public CookieInterceptor(final CookieManager cookieManager) {
			super();
			this.cookieManager = cookieManager;
		}
		
		@Override
		public Response intercept(final Interceptor.Chain chain) throws IOException {
			final Request originalRequest = chain.request();
			// Any Cookie header already on the request is dropped so only the store's cookies are
			// sent.
			final Request.Builder requestBuilder = originalRequest.newBuilder().removeHeader("Cookie");
			// Each cookie the store holds for this URI becomes its own name=value Cookie header;
			// with cookies a=1 and b=2 the request carries two headers, and with none it carries
			// no Cookie header at all.
			final Map<String, List<String>> headers = Collections.singletonMap("Cookie", Lists.transform(cookieManager
																											.getCookieStore()
																											.get(originalRequest.uri()),
																									new CookieHeaderFunction()));
			
			for (final String cookie : headers.get("Cookie")) requestBuilder.addHeader("Cookie", cookie);
	
			return chain.proceed(requestBuilder.build());
		}
		
	}

	/**
	 * Builds the multipart form and its call up front, so cancel works before call starts and a
	 * malformed URI fails at construction.
	 */
	final class UploadTask<T> extends AbstractProgressTask<T> {

		private final URI           uri;
		private final Call          upload;
		private final ResponseHandler<T> callback;
		
		public UploadTask(final URI uri, final ResponseHandler<T> callback) throws MalformedURLException {
			super();
			this.uri = uri;
			
			final OkHttpClient                      client = httpClient;
			final Request.Builder                   request = new Request.Builder().url(uri.toURL());
			final MultipartBuilder                  body = new MultipartBuilder().type(MultipartBuilder.FORM);
			final Pair<String, UploadSource>        upload = callback.getPair();
			final UploadSource                      source = upload.getValue();
			
			// Extra parameters come first as plain form fields, then the file part named by the
			// pair's key with the source's name.
			for (final Map.Entry<String, String> param : callback.getExtraParams().entrySet()) {
				body.addFormDataPart(param.getKey(), param.getValue());
			}
			
			final MessageRequestBody sourceBody = new MessageRequestBody(source);
			// Progress from the streamed body is relayed to this task's listeners.
			sourceBody.addObserver(listeners);
			body.addFormDataPart(upload.getKey(), source.getName(), sourceBody);
			
			this.upload = client.newCall(request.post(body.build()).build());
			this.callback = callback;
		}

		@Override public void cancel() { upload.cancel(); }

		@Override
		public T call() throws WiperApiException, IOException {
			logger.debug("{} <-- UPLOADING", uri);
			final Response response = upload.execute();
			final int code = response.code();
			
			String content = null;
			InputStream stream = null;
			try {
				// The whole body is read into a string first so it can be logged if the status
				// check or parsing fails, then handed to the parser again as a UTF-8 stream.
				content = Closeables.readToString(stream = response.body().byteStream());
				
				if (response.isSuccessful()) {
					return callback.parse(Closeables.toInputStream(content, Charset.forName("UTF-8")));
				} else {
					// A failing status throws with the code even though the body was read, so the
					// body text appears in the warning log.
					throw new IOException("Unexpected response status: " + code);
				}
			} catch (final IOException e) {
				logger.warn("{} <-- UPLOAD FAILURE, Response: {}", uri, content);
				logger.warn("Exception: ", e);
				throw e;
			} finally {
				// Runs on success and failure alike, and closing the stream here covers every
				// path.
				logger.debug("{} <-- UPLOAD DONE!", uri);
				Closeables.closeQuietly(stream);
			}
		}
	}

	final class DownloadTask extends AbstractProgressTask<File> {
		
		private final Call   downloadCall;
		private final File   file;
		private final URI    uri;
		
		public DownloadTask(final URI uri, final File file) throws MalformedURLException {
			super();
			
			this.file = Preconditions.checkNotNull(file);
			this.uri = Preconditions.checkNotNull(uri);
			
			downloadCall = httpClient.newCall(new Request.Builder().url(uri.toURL()).get().build());
		}

		@Override public void cancel() { downloadCall.cancel(); }

		@Override
		public File call() throws IOException {
			// Missing parent directories are created before the request is sent.
			final File parent = file.getParentFile();
			
			if (!parent.exists()) {
				FileUtils.mkdirs(parent);
			}
			
			logger.debug("{} <-- DOWNLOAD to {}", uri, file.getAbsolutePath());
			final Response response = downloadCall.execute();
			logger.debug("{} --> DOWNLOAD started to {}", uri, file.getAbsolutePath());
			
			if (response.isSuccessful()) {
				MonitoredOutputStream monitoredStream = null;
				try {
					// Progress is measured against the response's declared content length.
					monitoredStream = new MonitoredOutputStream(new FileOutputStream(file), response.body().contentLength());
					
					monitoredStream.addListener(listeners);
					
					final InputStream in = response.body().byteStream();
					try {
						Closeables.copy(in, monitoredStream);
					} catch (final IOException e) {
						// do not leave a partially written file behind
						FileUtils.delete(file);
						throw e;
					}
					
					logger.debug("{} --> DOWNLOAD stored in {}", uri, file.getAbsolutePath());
					
					return file;
				} catch (final IOException e) {
					throw new IOException("Got IO error while processing request to " + uri.toString(), e);
				} finally {
					// Both streams are closed on every path, whether the copy succeeded or not.
					Closeables.closeQuietly(monitoredStream);
					Closeables.closeQuietly(response.body().byteStream());
				}
			} else {
				// A failing status closes the body and throws without opening the target file.
				response.body().close();
				throw new IOException("Unexpected response status: " + response.code());
			}
		}
	}
	
}
