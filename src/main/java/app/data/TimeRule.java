/*
 * Holds one time rule: start and end times as longs, an enabled flag and an index. The constructor
 * leaves index at 0 until setIndex is called. Nothing checks that start precedes end, and every
 * field can change after construction.
 */
package app.data;

public class TimeRule
{
    private int index;
    private long startTime;
    private long endTime;

    private boolean ruleEnable;
    public TimeRule(long _startTime,long _endTime,boolean _ruleEnable){
        startTime=_startTime;
        endTime=_endTime;
        ruleEnable=_ruleEnable;
    }
    public void setIndex(int index){
        this.index=index;
    }
    public int getIndex(){
        return index;
    }
    public long getStartTime(){
        return startTime;
    }
    public long getEndTime(){
        return endTime;
    }
    public boolean isRuleEnable(){
        return ruleEnable;
    }
    public void setStartTime(long _startTime){
        startTime=_startTime;
    }
    public void setEndTime(long _endTime){
        endTime=_endTime;
    }
    public void setRuleEnable(boolean _ruleEnable){
        ruleEnable=_ruleEnable;
    }
}
