/*
 * Declares a request-ID membership check and a filter over lists of log requests.
 */
package monitoring

import logging.LogRequest

interface LogFilter {
    fun containsRequestId(
        requestIds: HashSet<String>,
        requestId: String
    ): Boolean

    fun filterLogs(logs: List<LogRequest>): List<LogRequest>
}
