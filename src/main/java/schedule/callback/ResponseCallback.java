package schedule.callback;

import androidx.annotation.Nullable;

import request.RequestStatus;

/**
 * Result of a request to the cloud schedule service (ScheduleClient): the response body if any,
 * the status and the exception that ended the call, if any.
 */
public interface ResponseCallback {
    void onResponse(@Nullable String response, RequestStatus requestStatus, @Nullable Exception exception);
}
