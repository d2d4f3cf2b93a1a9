package com.elvirix.obfuscated;

/**
 * Random walker around a center position.
 * Each call to step moves the position.
 */
public class PositionWalker {
    // range
    /**
     * Center (X) of the sending range
     */
    public double centerLongitude = 0;
    /**
     * Center (Y) of the sending range
     */
    public double centerLatitude = 0;
    /**
     * X, Y max deviation from the center
     */
    public double maxLongitudeVariation = 0;
    public double maxLatitudeVariation = 0;

    // speed
    public double longitudeStep = 0; // stepping width in degree
    public double latitudeStep = 0;

    // position
    public double longitude = 0;
    public double latitude = 0;

    // characteristics
    private double latDirection = 0; // below 0.33 minus, 0.33..0.66 stopping, above 0.66 plus
    private double lonDirection = 0; // below 0.33 minus, 0.33..0.66 stopping, above 0.66 plus
    // interval counter
    private int stepCounter = -1;


    /**
     * Position Walker for random walking
     *
     * @param centerLongitude       centerlongitude of the walking area
     * @param centerLatitude        centerlatitude of the walking area
     * @param maxLongitudeVariation maximum longitude deviation from the center
     * @param maxLatitudeVariation  maximum latitude deviation from the center
     * @param longitudeStep         longitude change per step
     * @param latitudeStep          latitude change per step
     */
    public PositionWalker(double centerLongitude, double centerLatitude, double maxLongitudeVariation, double maxLatitudeVariation, double longitudeStep, double latitudeStep) {
        this.centerLongitude = centerLongitude;
        this.centerLatitude = centerLatitude;
        this.maxLongitudeVariation = maxLongitudeVariation;
        this.maxLatitudeVariation = maxLatitudeVariation;
        this.longitudeStep = longitudeStep;
        this.latitudeStep = latitudeStep;

        // init position
        this.longitude = this.centerLongitude;
        this.latitude = this.centerLatitude;

    }

    /**
     * Longitude lands within half of maxLongitudeVariation of the center, latitude within the full
     * maxLatitudeVariation. With the defaults 10/53 and 0.6/0.3 that gives 9.7 to 10.3 and 52.7 to
     * 53.3.
     */
    public void placeRandomly() {
        if (Math.random() > 0.5) {
            longitude = centerLongitude + Math.random() * maxLongitudeVariation / 2;
        } else {
            longitude = centerLongitude - Math.random() * maxLongitudeVariation / 2;
        }
        if (Math.random() > 0.5) {
            latitude = centerLatitude + Math.random() * maxLatitudeVariation;
        } else {
            latitude = centerLatitude - Math.random() * maxLatitudeVariation;
        }

    }

    public void step() {
        // stepCounter starts at −1, so the first call draws directions. New directions are drawn
        // only when the counter drops below zero.
        if (--stepCounter < 0) {
            latDirection = Math.random();
        }

        // lat
        if (latDirection < 0.33) { // minus
            // A value between 0.33 and 0.66 leaves latitude unchanged. A step that would leave
            // center ± max variation is taken the other way instead, which keeps a position that
            // starts in range inside it, given a step smaller than the range.
            if ((latitude - latitudeStep) >= (centerLatitude - maxLatitudeVariation)) {
                latitude = latitude - latitudeStep;
            } else {
                // change direction
                latitude = latitude + latitudeStep;
            }

        } else if (latDirection > 0.66) { // plus
            if ((latitude + latitudeStep) <= (centerLatitude + maxLatitudeVariation)) {
                latitude = latitude + latitudeStep;
            } else {
                // change direction
                latitude = latitude - latitudeStep;
            }
        }

        // The counter is not changed between the two checks, so latitude and longitude directions
        // are always redrawn together.
        if (stepCounter < 0) {
            lonDirection = Math.random();
        }

        // lon
        if (lonDirection < 0.33) { // minus
            if ((longitude - longitudeStep) >= (centerLongitude - maxLongitudeVariation)) {
                longitude = longitude - longitudeStep;
            } else {
                // change direction
                longitude = longitude + longitudeStep;
            }

        } else if (lonDirection > 0.66) { // plus
            if ((longitude + longitudeStep) <= (centerLongitude + maxLongitudeVariation)) {
                longitude = longitude + longitudeStep;
            } else {
                // change direction
                longitude = longitude - longitudeStep;
            }
        }

        if (stepCounter < 0) {
            // (int)(r·100) is 0 to 99 and % 20 folds it to 0 to 19, so each drawn direction pair
            // holds for 1 to 20 steps.
            stepCounter = ((int) (Math.random() * 100)) % 20;
        }
    }

    public PositionWalker copy() {
        // Only the range and step sizes are copied. The copy starts at the center with fresh
        // directions.
        return new PositionWalker(centerLongitude, centerLatitude, maxLongitudeVariation, maxLatitudeVariation, longitudeStep, latitudeStep);
    }
}
