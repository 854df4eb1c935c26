/*
 * Immutable pair of a label and an on/off flag, both set once in the constructor and only read
 * afterwards.
 */
package app.data;

public class SwitchItem
{
    private boolean powerOn;
    private String label;
    public SwitchItem(String _label,boolean _powerOn)
    {
        this.label=_label;
        powerOn = _powerOn;
    }
    public boolean isPowerOn()
    {
        return powerOn;
    }
    public String getLabel(){
        return label;
    }
}
