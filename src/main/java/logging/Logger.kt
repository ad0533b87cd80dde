package logging

import com.orhanobut.logger.Logger as Orhanobut

/**
 * The app's logger facade over Orhanobut Logger: [tag] sets the tag of the next line and returns
 * the facade, so it works both as a statement and as the receiver of a chained call.
 */
object Logger {
    fun tag(tag: String): Logger {
        Orhanobut.t(tag)
        return this
    }

    fun verbose(message: String) = Orhanobut.v(message)

    fun debug(message: String) = Orhanobut.d(message)

    fun info(message: String) = Orhanobut.i(message)

    fun log(message: String) = Orhanobut.i(message)

    fun warn(message: String) = Orhanobut.w(message)

    fun warning(message: String) = Orhanobut.w(message)

    fun error(message: String) = Orhanobut.e(message)

    fun error(throwable: Throwable, message: String) = Orhanobut.e(throwable, message)

    fun error(message: String, throwable: Throwable) = Orhanobut.e(throwable, message)

    fun section(message: String) = Orhanobut.i("==== $message ====")

    fun request(message: String) = Orhanobut.d("--> $message")

    fun response(message: String) = Orhanobut.d("<-- $message")

    fun failure(message: String) = Orhanobut.w("<-x $message")

    fun message(message: String) = Orhanobut.d(message)
}
