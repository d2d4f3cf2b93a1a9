/*
 * Turns polygon text into a list of integer coordinate pairs, optionally tied to a group. Both
 * parsing constructors pass the text to calcCoordinates, which fills the coordinates vector once.
 * The getters then expose the group, the label set through setGroupFunction, and the parsed
 * points.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;
import java.util.Vector;

/**
 * define a polygon associated to a group<br>
 * used for assigning counters to polygons
 * 
 */
public class GeoGroupTO implements NoObfuscate, Serializable {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Each element holds two values: the first and second number of a point, each scaled by one
     * million and truncated to int.
     */
    private Vector<int[]> coordinates = new Vector<int[]>();

    private int groupFunction = 0;

    private GroupTO group;

    /** Default-Constructor, WITHOUT parameters **/
    public GeoGroupTO() {
    }

    public GeoGroupTO(GroupDescriptor gd, String polygonText) {
        this.group = new GroupTO(gd);
        calcCoordinates(polygonText);
    }

    public GeoGroupTO(String polygonText) {
        this.group = null;
        calcCoordinates(polygonText);
    }

    public int hashCode() {
        return this.group.getGroupId();
    }

    /**
     * Reads the id from the wrapped group, as hashCode does, so both need a group set by the
     * descriptor constructor.
     */
    public int getGroupId() {
        return this.group.getGroupId();
    }

    /*
     * defines a kind of label for the function of the polygon
     */
    public void setGroupFunction(int polygonFunction) {
        this.groupFunction = polygonFunction;
    }

    public int getPolygonFunction() {
        return groupFunction;
    }

    /**
     * included Group associated with this polygon
     * 
     * @return GroupTO
     */
    public GroupTO getGroup() {
        return this.group;
    }

    public int getPolygonLength() {
        return this.coordinates.size();
    }

    /**
     * Returns the internal vector itself, so a caller's changes alter this object's points.
     */
    public Vector<int[]> getPolygonData() {
        return this.coordinates;
    }

    private void calcCoordinates(String polygonText) {

        // Both keywords are removed after upper-casing, leaving only the parentheses, spaces,
        // commas and numbers for the loop below.
        String inputText = polygonText.toUpperCase().replace("MULTIPOLYGON", ""); // MULTIPOLYGON(((...)))
        inputText = inputText.toUpperCase().replace("POLYGON", ""); // POLYGON((...))

        int posOfChar1 = inputText.indexOf(' '); // Position des Leerzeichens als Trennzeichen
        int posOfChar2 = inputText.indexOf(','); // Position des Kommas als Trennzeichen

        // The loop runs only while a comma remains. After each pair the text is cut past that
        // comma and trimmed. For example, "((1.5 2.25, 3 4, 1.5 2.25))" yields (1500000, 2250000),
        // then (3000000, 4000000), and stops at "1.5 2.25))", which has no comma.
        while (posOfChar2 != -1) {
            try {
                int[] coor = new int[2];

                double d1 = Double.parseDouble(inputText.substring(0, posOfChar1).replace("(", ""));
                double d2 = Double.parseDouble(inputText.substring(posOfChar1 + 1, posOfChar2).replace(")", ""));

                coor[0] = (int) (d1 * 1000000);
                coor[1] = (int) (d2 * 1000000);

                coordinates.addElement(coor);

                inputText = inputText.substring(posOfChar2 + 1).trim();

                posOfChar1 = inputText.indexOf(' ');
                posOfChar2 = inputText.indexOf(',');
            } catch (Exception e) {
                e.printStackTrace();
                inputText = inputText.substring(posOfChar2 + 1).trim();

                posOfChar1 = inputText.indexOf(' ');
                posOfChar2 = inputText.indexOf(',');
            }
        }
    }
}
