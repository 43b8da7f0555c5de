package oracle.dbtools.common.util;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * A length of time, written and read in the ISO-8601 form (e.g. PT15M).
 */
public final class TimeDuration {

	private final Duration duration;

	public TimeDuration(long amount, TimeUnit unit) {
		this(Duration.of(amount, unit.toChronoUnit()));
	}

	private TimeDuration(Duration duration) {
		this.duration = duration;
	}

	/**
	 * @param text an ISO-8601 duration such as PT5M
	 */
	public static TimeDuration parse(String text) {
		return new TimeDuration(Duration.parse(text));
	}

	@Override
	public String toString() {
		return duration.toString();
	}
}
