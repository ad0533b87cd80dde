/*
 * Declares log storage: the first and last entries, a time-range fetch, status updates tied to a
 * request ID and new entries, all suspending, plus non-suspending recording and reading of request
 * IDs.
 */
package monitoring

import logging.LogResponse
import time.DateTime

interface MonitoringRepository {
    suspend fun getLastLog(): LogResponse

    suspend fun getFirstLog(): LogResponse

    suspend fun fetchLogs(
        startTime: DateTime,
        endTime: DateTime
    ): List<LogResponse>

    suspend fun updateMonitoringStatus(
        monitoringStatus: String,
        requestId: String,
        logs: List<LogResponse>
    )

    fun recordRequestId(requestId: String)

    fun getRequestIds(): HashSet<String>

    suspend fun addLogEntry(
        zonedDateTime: DateTime,
        message: String
    )
}
