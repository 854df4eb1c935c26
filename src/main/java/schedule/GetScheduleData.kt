package schedule

/** GetSchedule's request: the signed token and the uid and mac of the plug whose schedule is asked for. */
class GetScheduleData(val token: String?, val uid: String?, val mac: String?)
