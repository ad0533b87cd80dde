/*
 * Value holder pairing one log text with its DateTime stamp.
 */
package logging

import time.DateTime

data class LogResponse(
    val zonedDateTime: DateTime,
    val log: String
)
