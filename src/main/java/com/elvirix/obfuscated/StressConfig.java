package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

import java.util.Properties;

/**
 * configuration container for stress test parameters.
 */
public class StressConfig {
    /**
     * Average users activity.
     */
    public double activity = 0.0;

    /**
     * Average of how often groups should be switched
     */
    public double groupSwitchRate = 0.0;

    /**
     * Average position update rate
     */
    public double positionUpdatesPerMinute = 0.0;

    /**
     * Longitude and latitude walker, starting point is the configured center
     */
    public PositionWalker walker = null;

    /**
     * Properties this config was read from
     */
    private Properties properties = null;

    /**
     * Speech rate of bytes that should be read from the stream
     */
    public int speechRateBytes = 0;

    /**
     * Speech rate in ms that should be waited for the next loop
     */
    public long speechRateMs = 0;

    /**
     *  Will be needed for the delayed start
     */
    public long startDelayMs = 0;


    /**
     * read info from the given properties
     */
    public StressConfig(Properties properties) {
        // Kept only so that copy can pass the same Properties on.
        this.properties = properties;
        this.loadProperties(properties);
    }

    /**
     * Creates an empty, invalid configuration object.
     */
    public StressConfig() {

    }

    private void loadProperties(Properties properties) {
        // Keys must match the property files exactly as spelled here, such as fixLonglitude and
        // speachRateMS. A malformed number throws NumberFormatException.
        walker = new PositionWalker(
            Double.parseDouble(properties.getProperty("fixLonglitude", "10")),
            Double.parseDouble(properties.getProperty("fixLatitude", "53")),
            Double.parseDouble(properties.getProperty("longlitudeMaxVariation", "0.6")),
            Double.parseDouble(properties.getProperty("latitudeMaxVariation", "0.3")),
            Double.parseDouble(properties.getProperty("longlitudeVariation", "0.01")),
            Double.parseDouble(properties.getProperty("latitudeVariation", "0.01")));

        // activity and groupSwitchRate come from StressTest.properties, not from the argument, so
        // the argument cannot override them.
        activity = Double.parseDouble(StressTest.properties.getProperty("activity", "0.5"));
        groupSwitchRate = Double.parseDouble(StressTest.properties.getProperty("groupswitchrate", "1.0"));
        positionUpdatesPerMinute = Double.parseDouble(properties.getProperty("positionUpdatesPerMinute", "3"));
        startDelayMs = Long.parseLong(properties.getProperty("waitUpToMSUntilStartActions", "10000"));
        speechRateBytes = Integer.parseInt(properties.getProperty("speachRateBytes", "1600"));
        speechRateMs = Long.parseLong(properties.getProperty("speachRateMS", "100"));
    }

    /**
     * @return A copy of this config.
     */
    public StressConfig copy() {
        // The copied walker starts at the center again, without the current position or step
        // counter. properties is shared, not copied.
        StressConfig result = new StressConfig();
        result.activity = this.activity;
        result.groupSwitchRate = this.groupSwitchRate;
        result.positionUpdatesPerMinute = this.positionUpdatesPerMinute;
        result.startDelayMs = this.startDelayMs;
        result.speechRateBytes = this.speechRateBytes;
        result.speechRateMs = this.speechRateMs;
        if (walker != null) {
            result.walker = this.walker.copy();
        } else {
            result.walker = null;
        }
        result.properties = this.properties;
        return result;
    }

    public static long jitter(long time, double percent) {
        // percent is a fraction. The result is uniform in [time − percent·time, time +
        // percent·time); for example, time 1000 and percent 0.2 give 800 to 1199.
        return (long) (time - (percent * time) + (long) (2 * (percent * time) * Math.random()));
    }
}
