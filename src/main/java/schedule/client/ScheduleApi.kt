package schedule.client

/** Retrofit view of the schedule service. ScheduleClient builds it, but posts its requests with OkHttp itself. */
interface ScheduleApi
