/*
 * Turns a last-seen UnixTime into localised text, always wrapped in the last_seen string. Times
 * InstancePresence counts as recent become minutes ago; older ones become today, yesterday or a
 * full date with time.
 */
package com.ralvera;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.presence.InstancePresence;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import com.google.common.base.Function;

public final class RelativeTimeFormatter implements Function<UnixTime, String> {

	private final int lastSeenStringId;
	private final int dateTimeStringId;

	public RelativeTimeFormatter() {
		super();
		this.lastSeenStringId = R.string.last_seen;
		this.dateTimeStringId = R.string.date_time;
	}

	@Override
	public String apply(UnixTime input) {
		final WiperApplication context = WiperApplication.getInstance();
		String timeString = null;
		if (InstancePresence.isRecent(input)) {
			// Minutes are truncated: 59 seconds gives 0 and the less_minute text, and 90 seconds
			// gives 1 with the minutes_ago plural.
			int diff = (int) TimeUnit.MILLISECONDS.toMinutes(input.elapsedMillis());
			String minText;
			if (diff == 0) {
				minText = context.getString(R.string.less_minute);
			} else {
				minText = context.getResources().getQuantityString(R.plurals.minutes_ago, diff, diff);
			}
			timeString = context.getString(R.string.time_ago, minText);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(input.millis);

			Calendar nowCal = Calendar.getInstance();
			Calendar yesterdayCal = Calendar.getInstance();
			yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
			if (isSameDay(nowCal, cal)) {
				timeString = context.getString(R.string.today, GeneralUtils.formatTime(input.millis));
			} else if (isSameDay(yesterdayCal, cal)) {
				timeString = context.getString(R.string.yesterday, GeneralUtils.formatTime(input.millis));
			} else {
				timeString = context.getString(dateTimeStringId, GeneralUtils.formatDate(input.millis), GeneralUtils.formatTime(input.millis));
			}
		}

		return context.getString(lastSeenStringId, timeString);
	}

	/**
	 * Both year and day of year must match, so the same day number in different years is not
	 * treated as the same day.
	 */
	private static boolean isSameDay(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

}
