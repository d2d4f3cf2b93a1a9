package com.elvirix.obfuscated;

/**
* A point with two coordinates x and y
* as well as a number of usefull methods to work with points
*/
public class Point2 implements Vector2D, Position {

    /**
     * x coordinate (longitude)
     */
    double x;

    /**
     * y coordinate (latitude)
     */
    double y;

    /**
     * create a new point with two given double coordinates
     * @param x longitude
     * @param y latitude
     */
    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getLongitude() {
        return x;
    }

    @Override
    public double getLatitude() {
        return y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public String toString(){
        return "<Point x=\"" + x + "\" y=\"" + y + "\"/>";
    }

    /**
     * Returns a new point and leaves this one unchanged. Only the longitude and latitude of b are
     * read, so any Vector2D works; minus and scale follow the same rule.
     */
    public Vector2D plus(Vector2D b) {
        return new Point2(x + b.getLongitude(), y + b.getLatitude());
    }

    public Vector2D minus(Vector2D b) {
        return new Point2(x - b.getLongitude(), y - b.getLatitude());
    }

    @Override
    public Vector2D scale(double s){
        return new Point2(x * s, y * s);
    }

    /**
     * Unlike plus, minus and scale, the setters change this point in place, so every holder of the
     * instance sees the change.
     */
    @Override
    public void setLongitude(double longitude) {
        x = longitude;
    }

    @Override
    public void setLatitude(double latitude) {
        y = latitude;
    }

}
