package app.data;

import java.util.Calendar;

import app.util2.MeterDataParser;

/**
 * What the meter history chart shows: the period type on screen (displayType) and the one asked
 * of the plug (requestType), both 0 day, 1 week, 2 month, 3 year; the index of the shown period
 * among the loaded ones (0 is the newest); the time the shown period falls in (focusTime) and the
 * one the next reply will show (nextFocusTime); and the plug time of the last request per type.
 */
public class MeterHistoryInfo
{
    private int index;
    private int displayType;
    private int requestType;
    private int updateSize;
    private long dayTime;
    private long weekTime;
    private long monthTime;
    private long yearTime;
    private long focusTime;
    private long nextFocusTime;

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public int getDisplayType() { return displayType; }

    public void setDisplayType(int displayType) { this.displayType = displayType; }

    public int getRequestType() { return requestType; }

    public void setRequestType(int requestType) { this.requestType = requestType; }

    public void setUpdateSize(int updateSize) { this.updateSize = updateSize; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    public long getWeekTime() { return weekTime; }

    public void setWeekTime(long weekTime) { this.weekTime = weekTime; }

    public long getMonthTime() { return monthTime; }

    public void setMonthTime(long monthTime) { this.monthTime = monthTime; }

    public long getYearTime() { return yearTime; }

    public void setYearTime(long yearTime) { this.yearTime = yearTime; }

    public long getFocusTime() { return focusTime; }

    public void setFocusTime(long focusTime) { this.focusTime = focusTime; }

    public long getNextFocusTime() { return nextFocusTime; }

    public void setNextFocusTime(long nextFocusTime) { this.nextFocusTime = nextFocusTime; }

    /**
     * FormView draws its grid in eighths of the plot height: seven value lines.
     */
    public int getRowCount()
    {
        return 8;
    }

    /**
     * One column per value of a period: 24 hours, 7 days, the days of the focused month or 12
     * months.
     */
    public int getColumnCount()
    {
        switch (displayType)
        {
            case 1:
                return 7;
            case 2:
            {
                Calendar _c = Calendar.getInstance();
                _c.setTimeInMillis(focusTime);
                return MeterDataParser.daysInMonth(_c.get(Calendar.MONTH) + 1, _c.get(Calendar.YEAR));
            }
            case 3:
                return 12;
            default:
                return 24;
        }
    }

    /**
     * Column labels: the hours 0 to 23, the days of the month from Sunday to Saturday of the
     * focused week, the days 1 to 31 of the month, or the months 1 to 12.
     */
    public String[] getXRowTextArray()
    {
        String[] _text = new String[getColumnCount()];
        Calendar _c = Calendar.getInstance();
        _c.setTimeInMillis(focusTime);
        _c.setFirstDayOfWeek(Calendar.SUNDAY);
        _c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i = 0; i < _text.length; i++)
        {
            switch (displayType)
            {
                case 0:
                    _text[i] = String.valueOf(i);
                    break;
                case 1:
                    _text[i] = String.valueOf(_c.get(Calendar.DAY_OF_MONTH));
                    _c.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                default:
                    _text[i] = String.valueOf(i + 1);
                    break;
            }
        }
        return _text;
    }

    public String getXUnit()
    {
        switch (displayType)
        {
            case 1:
            case 2:
                return "(day)";
            case 3:
                return "(month)";
            default:
                return "(h)";
        }
    }
}
