package api.model;

/**
 * Base of the cloud's replies (StatusResponse, TokenResponse).
 */
public class BaseResponse {
}
