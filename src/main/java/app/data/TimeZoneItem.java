/*
 * Immutable entry made of a name, an index, a minute value and a currentGmt flag. The constructor
 * overwrites the field defaults, so name is null only if null is passed in.
 */
package app.data;

public class TimeZoneItem
{
    private int index=0;
    private int minute=0;
    private String name="";
    private boolean currentGmt=false;

    public TimeZoneItem(String _name,int _index,int _minute,boolean _currentGmt){
        this.index=_index;
        this.name=_name;
        this.minute=_minute;
        this.currentGmt=_currentGmt;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

    public int getMinute()
    {
        return minute;
    }

    public boolean isCurrentGmt()
    {
        return currentGmt;
    }
}
