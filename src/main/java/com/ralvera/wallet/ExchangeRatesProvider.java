/*
 * A read-only ContentProvider that serves exchange rates for many currencies as cursor rows,
 * keeping them in the shared rates map along with their fetch time ratesTimestamp. onCreate must
 * run first: it sets the user agent and the two source URLs and seeds rates with the rate cached
 * in preferences. Each query refreshes the map through fetchRates when it is stale, trying the
 * primary source before the fallback, saves the preferred currency's rate through getRate, then
 * filters rows by the selection. rateFromCursor turns one of those rows back into an ExchangeRate.
 */
package com.ralvera.wallet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.common.base.Charsets;

import com.ralvera.CurrencyPreferences;
import com.ralvera.ExchangeRate;
import com.ralvera.CurrencyUtils;
import com.ralvera.ReaderUtils;
import com.ralvera.android.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.bitcoinj.core.Coin;
import org.bitcoinj.utils.Fiat;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeRatesProvider extends ContentProvider {
	private CurrencyPreferences preferences;
	private String userAgent;

	/**
	 * Stays null until a cached rate or a successful fetch sets it; until then query returns a
	 * null cursor.
	 */
	@CheckForNull
	private Map<String, ExchangeRate> rates = null;
	/**
	 * Zero means no fetch has succeeded yet; seeding the cached rate leaves it at zero, so the
	 * first online query always fetches.
	 */
	private long ratesTimestamp = 0;
	
	private static final Logger log = LoggerFactory.getLogger(ExchangeRatesProvider.class);

	private URL BITCOIN_AVERAGE_URL;
	/**
	 * Tried in order for each currency; the first positive parseable value wins, so "last" is used
	 * only when "24h_avg" is missing, unparseable or not positive.
	 */
	private static final String[] BITCOIN_AVERAGE_FIELDS = new String[] { "24h_avg", "last" };
	private URL BLOCKCHAIN_URL;
	private static final String[] BLOCKCHAIN_FIELDS = new String[] { "15m" };

	public static Uri contentUri(@Nonnull final String packageName) {
		// The authority is the package name plus ".exchange_rates", e.g.
		// com.example.exchange_rates for package com.example.
		return Uri.parse("content://" + packageName + '.' + "exchange_rates").buildUpon().build();
	}

	/**
	 * Reads the column layout that query writes; getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is missing.
	 */
	public static ExchangeRate rateFromCursor(@Nonnull Cursor cursor) {
		String currencyCode = cursor.getString(cursor.getColumnIndexOrThrow("currency_code"));
		Coin rateCoin = Coin.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("rate_coin")));
		Fiat rateFiat = Fiat.valueOf(currencyCode, cursor.getLong(cursor.getColumnIndexOrThrow("rate_fiat")));
		String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
		return new ExchangeRate(new org.bitcoinj.utils.ExchangeRate(rateCoin, rateFiat), source);
	}

	private static String getDefaultCurrencyCode() {
		try {
			// check if we find a Currency instance for the default locale
			final Locale locale = Locale.getDefault();
			// Currency.getInstance throws IllegalArgumentException for a locale with no supported
			// country, such as a language-only locale, and the catch turns that into null.
			return Currency.getInstance(locale).getCurrencyCode();
		} catch (final IllegalArgumentException x) {
			// no currency for the default locale
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		final Context context = getContext();

		preferences = new CurrencyPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		userAgent = userAgent(context);
		try {
			// Preference values override the resource defaults; a malformed URL aborts provider
			// creation with a RuntimeException.
			BITCOIN_AVERAGE_URL = new URL(preferences.prefs.getString("exchange_rates_url", context.getString(R.string.wallet_exchange_rates_url)));
			BLOCKCHAIN_URL = new URL(preferences.prefs.getString("exchange_rates_fallback_url", context.getString(R.string.wallet_exchange_rates_fallback_url)));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		final ExchangeRate cachedExchangeRate = preferences.getExchangeRate();
		// Seeding lets offline queries, and queries whose fetch fails, still return the last saved
		// rate.
		if (cachedExchangeRate != null) {
			rates = new TreeMap<>();
			rates.put(cachedExchangeRate.getCurrencyCode(), cachedExchangeRate);
		}

		return true;
	}

	/**
	 * Falls back from the requested code to the default locale's currency, then to USD, and
	 * returns null if none of them is present. Example: requesting an absent code under a German
	 * locale yields the EUR entry if it exists. Requires rates to be non-null.
	 */
	private ExchangeRate getRate(final String currencyCode) {
		ExchangeRate result;
		if (currencyCode != null) {
			result = rates.get(currencyCode);
		} else {
			result = null;
		}

		if (result == null) {
			final String defaultCurrencyCode = getDefaultCurrencyCode();
			if (defaultCurrencyCode != null) {
				result = rates.get(defaultCurrencyCode);
			} else {
				result = null;
			}
			if (result == null) {
				result = rates.get("USD");
			}
		}

		return result;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
						final String selection, final String[] selectionArgs, final String sortOrder) {
		final long now = System.currentTimeMillis();

		// Presence alone counts, so any value for offline, even an empty one, skips the network.
		final boolean offline = uri.getQueryParameter("offline") != null;

		// Stale means older than ten minutes (600000 ms): rates fetched at time t are reused until
		// a query after t + 600000. When both sources fail, neither rates nor the timestamp
		// changes, so the next query retries.
		if (!offline && (ratesTimestamp == 0 || now - ratesTimestamp > 10 * DateUtils.MINUTE_IN_MILLIS)) {
			Map<String, ExchangeRate> newRates = fetchRates(BITCOIN_AVERAGE_URL, userAgent, "BitcoinAverage.com", BITCOIN_AVERAGE_FIELDS);
			if (newRates == null) {
				newRates = fetchRates(BLOCKCHAIN_URL, userAgent, "blockchain.info", BLOCKCHAIN_FIELDS);
			}

			if (newRates != null) {
				rates = newRates;
				ratesTimestamp = now;

				// Persists the preferred currency's rate, or getRate's fallback, so that onCreate
				// can seed it next time.
				final ExchangeRate exchangeRate = getRate(preferences.getCurrencyCode());
				if (exchangeRate != null) {
					preferences.setExchangeRate(exchangeRate);
				}
			}
		}

		MatrixCursor cursor = null;
		if (rates != null) {
			// _id is the currency code's hashCode; the coin and fiat amounts go in as raw long
			// values.
			cursor = new MatrixCursor(new String[] { "_id", "currency_code", "rate_coin", "rate_fiat", "source" });
			// A null selection returns every rate in the TreeMap's currency-code order; any
			// selection other than null, "q" or "currency_code" yields an empty cursor.
			if (selection == null) {
				for (final Map.Entry<String, ExchangeRate> rate : rates.entrySet()) {
					ExchangeRate r = rate.getValue();
					org.bitcoinj.utils.ExchangeRate exchangeRate =  r.rate;
					String currencyCode = r.getCurrencyCode();
					cursor.newRow().add(currencyCode.hashCode()).add(currencyCode).add(exchangeRate.coin.value)
							.add(exchangeRate.fiat.value).add(r.source);
				}
			} else if (selection.equals("q")) {
				// Case-insensitive substring search over code and symbol, e.g. "us" matches USD;
				// only selectionArgs[0] is read.
				final String selectionArg = selectionArgs[0].toLowerCase(Locale.US);
				for (final Map.Entry<String, ExchangeRate> entry : rates.entrySet()) {
					ExchangeRate r = entry.getValue();
					org.bitcoinj.utils.ExchangeRate exchangeRate =  r.rate;
					String currencyCode = r.getCurrencyCode();
					String currencySymbol = CurrencyUtils.currencySymbol(currencyCode);

					if (currencyCode.toLowerCase(Locale.US).contains(selectionArg)
							|| currencySymbol.toLowerCase(Locale.US).contains(selectionArg))
						cursor.newRow().add(currencyCode.hashCode()).add(currencyCode).add(exchangeRate.coin.value)
								.add(exchangeRate.fiat.value).add(r.source);
				}
			} else if (selection.equals("currency_code")) {
				// Goes through getRate's fallbacks, so the row may be for a different currency
				// than the one requested, or missing.
				final ExchangeRate r = getRate(selectionArgs[0]);
				if (r != null) {
					org.bitcoinj.utils.ExchangeRate exchangeRate =  r.rate;
					final String currencyCode = r.getCurrencyCode();
					cursor.newRow().add(currencyCode.hashCode()).add(currencyCode).add(exchangeRate.coin.value)
							.add(exchangeRate.fiat.value).add(r.source);
				}
			}
		}

		return cursor;
	}

	@Override
	public String getType(final Uri uri) {
		// Every method except query throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a map keyed by currency code, or null on a non-200 status or on any exception,
	 * including a top-level value that is not a JSON object; a null result makes query try the
	 * fallback source.
	 */
	private static Map<String, ExchangeRate> fetchRates(final URL url, final String userAgent, final String source, final String... fields) {
		final long start = System.currentTimeMillis();
		
		HttpURLConnection connection = null;
		Reader reader = null;
		
		try {
			connection = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a 3xx response counts as failure; each timeout is 15
			// seconds.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.addRequestProperty("User-Agent", userAgent);
			connection.addRequestProperty("Accept-Encoding", "gzip");
			connection.connect();

			final int responseCode = connection.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				final String contentEncoding = connection.getContentEncoding();

				InputStream is = new BufferedInputStream(connection.getInputStream(), 1024);
				// Decompresses only when the server declares gzip, since the Accept-Encoding
				// header is just a request.
				if ("gzip".equalsIgnoreCase(contentEncoding))
					is = new GZIPInputStream(is);

				reader = new InputStreamReader(is, Charsets.UTF_8);
				final StringBuilder content = new StringBuilder();
				long length = ReaderUtils.readFully(reader, content);

				final Map<String, ExchangeRate> rates = new TreeMap<String, ExchangeRate>();

				final JSONObject head = new JSONObject(content.toString());
				for (final Iterator<String> i = head.keys(); i.hasNext();) {
					final String currencyCode = i.next();
					// The top-level timestamp key is skipped; every other key is taken as a
					// currency code mapping to an object of rate fields.
					if (!"timestamp".equals(currencyCode)) {
						final JSONObject o = head.getJSONObject(currencyCode);

						for (final String field : fields) {
							final String rateStr = o.optString(field, null);

							if (rateStr != null) {
								try {
									// A value that fails with NumberFormatException is logged and
									// the next field tried; a non-positive value is skipped
									// without logging.
									final Fiat rate = Fiat.parseFiat(currencyCode, rateStr);

									if (rate.signum() > 0) {
										// The one-argument bitcoinj ExchangeRate pairs the fiat
										// amount with one whole coin.
										rates.put(currencyCode, new ExchangeRate(new org.bitcoinj.utils.ExchangeRate(rate), source));
										break;
									}
								} catch (final NumberFormatException x) {
									log.warn("problem fetching {} exchange rate from {} ({}): {}", currencyCode, url, contentEncoding, x.getMessage());
								}
							}
						}

					}
				}

				log.info("fetched exchange rates from {} ({}), {} chars, took {} ms", url, contentEncoding, length, System.currentTimeMillis() - start);
				return rates;
			} else {
				log.warn("http status {} when fetching exchange rates from {}", responseCode, url);
			}
		} catch (Exception x) {
			log.warn("problem fetching exchange rates from " + url, x);
		} finally {
			// Closing the reader also closes the streams it wraps; disconnect then releases the
			// connection whether or not the fetch succeeded.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException x) {
					// swallow
				}
			}

			if (connection != null)
				connection.disconnect();
		}
		
		return null;
	}

	/**
	 * The User-Agent of the app's own HTTP requests: "<package>/<versionName>".
	 */
	public static String userAgent(Context context) {
		// Falls back to the bare package name if the package info cannot be found.
		try {
			final android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return context.getPackageName() + "/" + info.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return context.getPackageName();
		}
	}
}
