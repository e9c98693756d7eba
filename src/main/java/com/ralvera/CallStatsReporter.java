/*
 * Times four call events against the moment the reporter was created and, on sendReport, logs
 * their offsets as one custom event through ErrorReporter. Each listener callback goes through
 * recordEvent, which stamps the current time into that event's Optional and sets a shared
 * duplicate flag if the event was already stamped. sendReport reads the four Optionals and the
 * flag together and does nothing unless all four are set and the flag is clear.
 */
package com.ralvera;

import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the time of each call event after construction and reports them once on sendReport,
 * but only if all four arrived exactly once.
 */
public class CallStatsReporter implements CallController3.CallEventListener {
	private static final Logger log = LoggerFactory.getLogger(CallStatsReporter.class);

	private Timestamp startTime = Timestamp.now();
	private Optional<Timestamp> pushTime = Optional.absent();
	private Optional<Timestamp> offerTime = Optional.absent();
	private Optional<Timestamp> answerTime = Optional.absent();
	private Optional<Timestamp> connectedTime = Optional.absent();
	/**
	 * Never cleared, so one repeated event suppresses the report for the whole life of this
	 * instance.
	 */
	private boolean duplicateSeen;

	/**
	 * A repeated event still replaces the stored time with the newer one; only the flag records
	 * that it happened.
	 */
	private Optional<Timestamp> recordEvent(Optional<Timestamp> time){
		if(time.isPresent()){
			duplicateSeen = true;
		}
		return Optional.of(Timestamp.now());
	}

	private Number elapsedSeconds(Timestamp time){
		return (time.millis - startTime.millis)/1000;
	}

	@Override
	public void onRinging(){
		pushTime = recordEvent(pushTime);
	}

	@Override
	public void onOfferReceived(){
		offerTime = recordEvent(offerTime);
	}

	@Override
	public void onAnswered(){
		answerTime = recordEvent(answerTime);
	}

	@Override
	public void onConnected(){
		connectedTime = recordEvent(connectedTime);
	}

	@Override
	public void sendReport(){
		// Absence of any one event means no report, and no state is reset here, so calling
		// sendReport again gives the same outcome.
		boolean eventsPresent = startTime!= null && pushTime.isPresent() && offerTime.isPresent() && answerTime.isPresent() && connectedTime.isPresent();

		if(eventsPresent && !duplicateSeen){
			CustomEvent event = new CustomEvent("Call Stats");

			// Each attribute is that event's offset from construction, converted from milliseconds
			// by dividing by 1000.
			event.putCustomAttribute("push", elapsedSeconds(pushTime.get()));
			event.putCustomAttribute("offer", elapsedSeconds(offerTime.get()));
			event.putCustomAttribute("answer", elapsedSeconds(answerTime.get()));
			event.putCustomAttribute("connected", elapsedSeconds(connectedTime.get()));

			ErrorReporter.log(event.toString());
			log.info("events sent to crashlytics");
		}
	}
}
