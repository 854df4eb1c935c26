package schedule.callback;

public interface ResponseCallback { void onResponse(String response, request.RequestStatus status, Exception e); }
