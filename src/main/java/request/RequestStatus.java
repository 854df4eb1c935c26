package request;

/**
 * How a cloud request ended: OK for an answer with a 2xx code, FAIL for any other answer,
 * IO_EXCEPTION when no answer could be read.
 */
public enum RequestStatus {
    OK,
    FAIL,
    IO_EXCEPTION
}
