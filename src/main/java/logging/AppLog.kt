package logging

/**
 * The file chooser's logger: [setTag] names the next line, as [Logger.tag] does.
 */
object AppLog {
    fun setTag(tag: String) {
        Logger.tag(tag)
    }

    fun debug(message: String) = Logger.debug(message)

    fun error(throwable: Throwable, message: String) = Logger.error(throwable, message)

    fun error(message: String) = Logger.error(message)
}
