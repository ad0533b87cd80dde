/*
 * Value holder pairing request and device identifiers with a from/to DateTime span.
 */
package logging

import time.DateTime

data class LogRequest(
    val requestId: String,
    val deviceId: String,
    val from: DateTime,
    val to: DateTime
)
