/*
 * Declares two operations over filtered log responses and a from–to window: trimming the list, and
 * building a text summary from the same inputs.
 */
package monitoring

import logging.LogResponse
import time.DateTime

interface LogWindowFormatter {
    fun trimLogs(
        filteredLogs: List<LogResponse>,
        firstLog: LogResponse,
        lastLog: LogResponse,
        from: DateTime,
        to: DateTime
    ): List<LogResponse>

    fun buildLogSummary(
        filteredLogs: List<LogResponse>,
        firstLog: LogResponse,
        lastLog: LogResponse,
        from: DateTime,
        to: DateTime
    ): String
}
