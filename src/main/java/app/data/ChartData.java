/*
 * Stores chart input as four independent series, each a list of float lists, together with a type
 * code, four start/end range pairs, an update size and four last-time stamps. Writers append,
 * insert or remove whole data sets per series, and readers get the live series lists through
 * ChartDataSource. A change made through a returned list therefore shows up here. No method keeps
 * the four series the same length, and nothing is synchronized, so concurrent writers need outside
 * locking.
 */
package app.data;

import java.util.ArrayList;

public class ChartData implements ChartDataSource
{

    /**
     * Each element is one data set; every outer list starts empty and is never null unless
     * replaced.
     */
    private ArrayList<ArrayList<Float>> firstSeries = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> secondSeries = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> thirdSeries = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> fourthSeries = new ArrayList<ArrayList<Float>>();
    /**
     * Stays 0 until setType is called.
     */
    private int type = 0;
    /**
     * Range values default to 0 until their setters run.
     */
    private long rangeOneStart, rangeOneEnd, rangeTwoStart, rangeTwoEnd, rangeThreeStart, rangeThreeEnd, rangeFourStart, rangeFourEnd;
    private int updateSize;

    /**
     * Plain stored values; this class only keeps them for its getters and never reads them itself.
     */
    private long dayFormLastTime,weekFormLastTime,monthFormLastTime, yearFormLastTime;

    public ChartData(){
    }
    @Override
    public void appendFirstSeries(ArrayList<Float> dataSet)
    {
        firstSeries.add(dataSet);
    }

    @Override
    public void insertFirstSeries(int index, ArrayList<Float> dataSet)
    {
        // An index at or past the end appends instead of throwing: with size 3 and index 5, the
        // data set becomes element 3. A negative index passes this test and makes ArrayList.add
        // throw IndexOutOfBoundsException.
        if (firstSeries.size() > index)
        {
            firstSeries.add(index, dataSet);
        }
        else
        {
            firstSeries.add(dataSet);
        }
    }

    @Override
    public void removeFirstSeries(int index)
    {
        // Too-large indexes are ignored silently, but a negative index still reaches remove and
        // throws.
        if (firstSeries.size() > index)
        {
            firstSeries.remove(index);
        }
    }

    @Override
    public ArrayList<ArrayList<Float>> getFirstSeries()
    {
        // Returns the internal list itself, not a copy, so callers can mutate the series directly.
        return firstSeries;
    }

    @Override
    public void appendSecondSeries(ArrayList<Float> dataSet)
    {
        secondSeries.add(dataSet);
    }

    @Override
    public void insertSecondSeries(int index, ArrayList<Float> dataSet)
    {
        // Uses the same bounds rule as insertFirstSeries: past-the-end appends, negative throws.
        if (secondSeries.size() > index)
        {
            secondSeries.add(index, dataSet);
        }
        else
        {
            secondSeries.add(dataSet);
        }

    }

    @Override
    public void removeSecondSeries(int index)
    {
        // Uses the same rule as removeFirstSeries: too-large indexes are ignored.
        if (secondSeries.size() > index)
        {
            secondSeries.remove(index);
        }
    }

    @Override
    public void appendThirdSeries(ArrayList<Float> dataSet)
    {
        thirdSeries.add(dataSet);
    }

    @Override
    public void insertThirdSeries(int index, ArrayList<Float> dataSet)
    {
        if (thirdSeries.size() > index)
        {
            thirdSeries.add(index, dataSet);
        }
        else
        {
            thirdSeries.add(dataSet);
        }
    }

    @Override
    public void removeThirdSeries(int index)
    {
        if (thirdSeries.size() > index)
        {
            thirdSeries.remove(index);
        }
    }

    @Override
    public void appendFourthSeries(ArrayList<Float> dataSet)
    {
        fourthSeries.add(dataSet);
    }

    @Override
    public void insertFourthSeries(int index, ArrayList<Float> dataSet)
    {
        // Uses the same bounds rule as insertFirstSeries.
        if (fourthSeries.size() > index)
        {
            fourthSeries.add(index, dataSet);
        }
        else
        {
            fourthSeries.add(dataSet);
        }
    }

    @Override
    public void removeFourthSeries(int index)
    {
        // Uses the same rule as removeFirstSeries.
        if (fourthSeries.size() > index)
        {
            fourthSeries.remove(index);
        }
    }

    @Override
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    @Override
    public ArrayList<ArrayList<Float>> getSecondSeries()
    {
        return secondSeries;
    }

    @Override
    public ArrayList<ArrayList<Float>> getThirdSeries()
    {
        return thirdSeries;
    }

    @Override
    public ArrayList<ArrayList<Float>> getFourthSeries()
    {
        return fourthSeries;
    }

    public void setRangeOne(long start, long end)
    {
        rangeOneStart = start;
        rangeOneEnd = end;
    }

    public void setRangeTwo(long start, long end)
    {
        rangeTwoStart = start;
        rangeTwoEnd = end;
    }

    public void setRangeThree(long start, long end)
    {
        rangeThreeStart = start;
        rangeThreeEnd = end;
    }

    public void setRangeFour(long start, long end)
    {
        rangeFourStart = start;
        rangeFourEnd = end;
    }

    public long[] getRangeOne()
    {
        // Builds a fresh {start, end} array on each call, so changing the returned array does not
        // alter the stored range.
        return new long[]{rangeOneStart, rangeOneEnd};
    }

    public long[] getRangeTwo()
    {
        return new long[]{rangeTwoStart, rangeTwoEnd};
    }

    @Override
    public long[] getRangeThree()
    {
        return new long[]{rangeThreeStart, rangeThreeEnd};
    }

    public long[] getRangeFour()
    {
        return new long[]{rangeFourStart, rangeFourEnd};
    }

    public void setUpdateSize(int updateSize)
    {
        this.updateSize = updateSize;
    }

    @Override
    public int getUpdateSize()
    {
        // Returns 0 until setUpdateSize is called.
        return updateSize;
    }

    public long getDayFormLastTime()
    {
        return dayFormLastTime;
    }

    public void setDayFormLastTime(long dayFormLastTime)
    {
        this.dayFormLastTime = dayFormLastTime;
    }

    public long getWeekFormLastTime()
    {
        return weekFormLastTime;
    }

    public void setWeekFormLastTime(long weekFormLastTime)
    {
        this.weekFormLastTime = weekFormLastTime;
    }

    public long getMonthFormLastTime()
    {
        return monthFormLastTime;
    }

    public void setMonthFormLastTime(long monthFormLastTime)
    {
        this.monthFormLastTime = monthFormLastTime;
    }

    public long getYearFormLastTime()
    {
        return yearFormLastTime;
    }

    public void setYearFormLastTime(long yearFormLastTime)
    {
        this.yearFormLastTime = yearFormLastTime;
    }
}
