package request;

/**
 * Outcome of a cloud request: OK, FAIL (the service answered with an error) or IO_EXCEPTION (no
 * answer came back).
 */
public enum RequestStatus {
    OK,
    FAIL,
    IO_EXCEPTION
}
