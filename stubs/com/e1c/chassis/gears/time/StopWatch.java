/* Stand-in for the maker's framework (gears utilities), which no registry serves. */
package com.e1c.chassis.gears.time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public final class StopWatch {
    private final ChronoUnit unit;
    private final long startNanos;

    private StopWatch(ChronoUnit unit) {
        this.unit = unit;
        this.startNanos = System.nanoTime();
    }

    public static StopWatch newStartedInstance(ChronoUnit unit) {
        return new StopWatch(unit);
    }

    /** @return the time elapsed since the start, in the unit given at the start */
    public long stop() {
        return Duration.ofNanos(System.nanoTime() - startNanos).dividedBy(unit.getDuration());
    }
}
