/*
 * Wraps one HTTP call made with Fuel and hands its JSON result to callbacks. run() or runAsync()
 * builds the request from the method, URL and parameters, logs it, registers this object in
 * Api.requestsInProgress, adds the collected headers and sends it. The result goes through
 * onResponseResult, which unregisters the object and calls the success or failure listener. Set
 * headers and listeners before starting the request, because headers are read only at start.
 * cancel() unregisters the object, so a result that arrives later is dropped.
 */
package com.selrimex.peldalor.android.api

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Parameters
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.coroutines.awaitObjectResult
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import logging.Logger

/**
Класс обертка для запроса к api
 */
class ApiRequest constructor(
    private val method: Method,
    private val url: String,
    private val params: Parameters
) {

    /**
     * Stays null until run() or runAsync() starts the request, so cancel() before that only logs
     * and unregisters.
     */
    private var request: Request? = null
    /**
     * Read only when a request starts, so headers appended afterwards are not sent. A repeated key
     * is kept once per call.
     */
    private var headers: MutableList<Pair<String, Any>> = mutableListOf()

    private var onSuccessListener: OnSuccessListener? = null
    private var onFailureListener: OnFailureListener? = null

    /**
     * Only runAsync() sets this and nothing resets it, so cancel() afterwards also logs under the
     * async tag.
     */
    private var isAsync = false

    private fun getLogTag() = if (isAsync) {
        "API_ASYNC"
    } else {
        "API"
    }

    private fun appendHeaders(
        request: Request,
        headers: List<Pair<String, Any>>
    ): Request {
        headers.forEach {
            request.header(it)
        }
        return request
    }

    private fun onCreateRequest() {
        Logger.section("${getLogTag()}_REQUEST")
        Logger.request(
            """
            |method: ${this@ApiRequest.method.value}
            |url: $url
            |params: $params
            |""".trimMargin()
        )
        // Entry in this set marks the request as live. onResponseResult checks it before notifying
        // anyone.
        Api.requestsInProgress.add(this)
    }

    private fun onResponseResult(result: Result<FuelJson, FuelError>) {
        // Removed before the listeners run, so a listener never finds this request still in
        // progress. A request that cancel() already removed reports to no listener.
        if (!Api.requestsInProgress.remove(this)) return
        Logger.section("${getLogTag()}_RESULT")
        when (result) {
            is Result.Success -> {
                val data = result.value
                Logger.response(data.content)
                onSuccess(data)
            }

            is Result.Failure -> {
                val ex = result.error
                Logger.failure(
                    """
                    |failure
                    |reason: ${ex.message}
                    |""".trimMargin()
                )

                onFailure(ex)
            }
        }
    }

    private fun onFailure(error: FuelError) {
        onFailureListener?.onFailure(error)
    }

    private fun onSuccess(response: FuelJson) {
        onSuccessListener?.onSuccess(response)
    }

    /**
     * Only one success listener is kept, so a later call replaces the earlier one. A result that
     * arrives with no listener set is only logged.
     */
    fun setOnSuccessListener(listener: (response: FuelJson) -> Unit) {
        this.onSuccessListener = object : OnSuccessListener {
            override fun onSuccess(response: FuelJson) {
                listener.invoke(response)
            }
        }
    }

    fun setOnFailureListener(listener: (error: FuelError) -> Unit) {
        this.onFailureListener = object : OnFailureListener {
            override fun onFailure(error: FuelError) {
                listener.invoke(error)
            }
        }
    }

    /**
     * Добавляет свой заголовок в запрос
     *
     * @param header ключ
     * @param value Значение
     */
    fun appendHeader(header: String, value: Any) {
        headers.add(
            header to value
        )
    }

    /**
     * Отменяет запрос
     */
    fun cancel() {
        Logger.section("${getLogTag()}_REQUEST")
        Logger.message("cancel request")
        // The safe call makes this a no-op if no request has started. The object is still removed
        // from the in-progress set.
        request?.tryCancel(true)
        Api.requestsInProgress.remove(this)
    }

    /**
     * Запускает запрос, результат передается слушателям
     */
    fun run() {
        val request = Fuel.request(
            method = method,
            path = url,
            parameters = params
        )

        onCreateRequest()

        appendHeaders(request, headers)

        // responseJson returns at once; the callback later passes the parsed result or error to
        // onResponseResult.
        this@ApiRequest.request = request.responseJson { _, _, result ->
            onResponseResult(result)
        }
    }

    /**
     * Запускает запрос асинхронно
     */
    suspend fun runAsync() {
        isAsync = true
        val request = Fuel.request(
            method = method,
            path = url,
            parameters = params
        )

        onCreateRequest()

        appendHeaders(request, headers)
        // Stored before the suspending call so that cancel() from elsewhere can reach the running
        // request.
        this@ApiRequest.request = request

        // Suspends until the response arrives. The body is decoded as UTF-8 into FuelJson, and
        // errors come back as Result.Failure instead of being thrown.
        val result = request.awaitObjectResult(object : ResponseDeserializable<FuelJson> {
            override fun deserialize(response: Response): FuelJson {
                return FuelJson(String(bytes = response.data, charset = Charsets.UTF_8))
            }
        })

        onResponseResult(result)
    }

    internal interface OnSuccessListener {
        fun onSuccess(response: FuelJson)
    }

    internal interface OnFailureListener {
        fun onFailure(error: FuelError)
    }

}
