package ru.peldalor

import android.os.Looper
import com.loopj.android.http.RequestParams
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.peldalor.api.ApiClient
import ru.peldalor.api.ApiCore
import ru.peldalor.api.ApiJSONObjectResponse
import java.time.Duration

/** A request through the old code's API client, and its answer once it has come. */
internal fun ask(path: String, vararg params: Pair<String, String>): JSONObject {
    var answer: JSONObject? = null
    ApiClient().create(RuntimeEnvironment.getApplication()).getJsonObject(ApiCore.getApiUrl(path), RequestParams(mapOf(*params)), object : ApiJSONObjectResponse {
        override fun onSuccess(response: JSONObject) {
            answer = response
        }

        override fun onFailure(throwable: Throwable) = throw throwable
    })
    until { answer != null }
    return answer!!
}

/** Lets the main thread run what is due until [done], ten seconds at most. */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "no answer" }
        settle()
        Thread.sleep(10)
    }
}

/** Lets the main thread run what is due, a frame's layout included. */
internal fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
