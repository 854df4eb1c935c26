/*
 * Contract a chart consumer uses on the series store: append, insert and remove for each of the
 * four series, getters for all four series, the type code, the third range and the update size.
 * Ranges one, two and four and the last-time stamps are reachable only through ChartData itself.
 */
package app.data;

import java.util.ArrayList;

public interface ChartDataSource
{
    void appendFirstSeries(ArrayList<Float> dataSet);

    void insertFirstSeries(int index, ArrayList<Float> dataSet);

    void removeFirstSeries(int index);

    ArrayList<ArrayList<Float>> getFirstSeries();

    void appendSecondSeries(ArrayList<Float> dataSet);

    void insertSecondSeries(int index, ArrayList<Float> dataSet);

    void removeSecondSeries(int index);

    void appendThirdSeries(ArrayList<Float> dataSet);

    void insertThirdSeries(int index, ArrayList<Float> dataSet);

    void removeThirdSeries(int index);

    void appendFourthSeries(ArrayList<Float> dataSet);

    void insertFourthSeries(int index, ArrayList<Float> dataSet);

    void removeFourthSeries(int index);

    int getType();

    ArrayList<ArrayList<Float>> getSecondSeries();

    ArrayList<ArrayList<Float>> getThirdSeries();

    ArrayList<ArrayList<Float>> getFourthSeries();

    /**
     * Returns a two-element {start, end} array; it is the only range this interface exposes.
     */
    long[] getRangeThree();

    int getUpdateSize();

}
