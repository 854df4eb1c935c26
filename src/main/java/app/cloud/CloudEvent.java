package app.cloud;

import java.util.List;

/**
 * One answer of the push service: code is the request code ("9010" ...), status the service's
 * status ("200" when done, another code or "-1" when the request failed).
 */
public class CloudEvent {
    public String code;
    public String status;
    /** The device the request was about. */
    public String content;
    /** 9070: the number of unread events of the phone's devices. */
    public String count;
    /** 9030: the devices with unread events. */
    public List<String> deviceIds;
}
