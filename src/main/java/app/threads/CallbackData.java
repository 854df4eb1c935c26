/*
 * Mutable holder for one device callback: a command id, raw payload bytes with the count of valid
 * bytes, and a text label. Setters return this so calls can be chained, and the payload array is
 * stored as given, not copied.
 */
package app.threads;

public class CallbackData {

    private int command;
    private byte[] payload;
    private String label;
    private int length;

    public CallbackData setCommand(int customID) {
        command = customID;
        return this;
    }

    public CallbackData setPayload(byte[] bpData) {
        payload = bpData;
        return this;
    }

    public CallbackData setLength(int dataSize) {
        length = dataSize;
        return this;
    }

    public CallbackData setLabel(String s) {
        label = s;
        return this;
    }

    public int getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getLength() {
        return length;
    }

    public String getLabel() {
        return label;
    }
}
