/*
 * Bridges Kotlin coroutines to callback-style Java code. executeSuspend gives a hand-built
 * Continuation to a function that starts a suspend call, so its outcome reaches an
 * ISuspendCallback. executeSuspendWithBlocking runs a suspend lambda on the calling thread. The
 * resident functions launch a coroutine in the given scope that collects a flow and forwards each
 * value to an IResidentCallback until the returned Job ends.
 */
package com.zendavel.qnapauthenticator.common

import com.lanmetro.debugtools.DebugLog
import java.util.function.BiConsumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

object JavaCoroutineAgent {

    fun interface IResidentCallback<T> {
        fun onEventCallback(content: T)
    }

    fun interface ISuspendCallback<T> {
        fun onCallback(content: T?, exception: Throwable?)
    }

    @JvmOverloads
    private fun <R> getContinuation(
        consumer: BiConsumer<R?, Throwable?>,
        coroutineContext: CoroutineContext = GlobalScope.coroutineContext
    ) = object : Continuation<R> {
        override val context = coroutineContext
        override fun resumeWith(result: Result<R>) {
            // On success exceptionOrNull is null, and on failure getOrNull is null, so the
            // callback can check which argument is set.
            consumer.accept(result.getOrNull(), result.exceptionOrNull())
        }
    }

    // The caller passes a function that starts the suspend call with the given continuation.
    @JvmOverloads
    fun <T> executeSuspend(
        suspendFunction: (Continuation<T>) -> Unit,
        callback: ISuspendCallback<T>,
        coroutineContext: CoroutineContext = GlobalScope.coroutineContext
    ) {
        suspendFunction(
            getContinuation({ t: T?, u: Throwable? -> callback.onCallback(t, u) }, coroutineContext)
        )
    }

    fun <T> executeSuspendWithBlocking(suspendFunction: suspend () -> T): T? {
        var result : T? = null
        try {
            // runBlocking holds the calling thread until suspendFunction finishes.
            runBlocking {
                result = suspendFunction()
            }
        }
        catch (ex: Exception) {
            DebugLog.log(ex)
            // A null return means either a caught exception or a suspend result that was itself
            // null; callers cannot tell these apart.
            result = null
        }
        return result
    }

    fun <T> executeResident(
        scope: CoroutineScope,
        suspendFunction: (CoroutineContext) -> StateFlow<T>?,
        iResidentCallback: IResidentCallback<T>?
    ): Job {
        return scope.launch {
            // If suspendFunction returns null, the job completes without calling the callback;
            // collectLatest cancels a still-running callback block when a newer value arrives.
            suspendFunction(this.coroutineContext)?.collectLatest {
                iResidentCallback?.onEventCallback(it)
            }
        }
    }

    enum class FLOW_OPERATOR {
        COLLECT_LATEST,
        DISTINCT_UNTIL_CHANGED
    }

    fun <T> executeResidentFlow(
        scope: CoroutineScope,
        suspendFunction: (CoroutineContext) -> Flow<T>?,
        iResidentCallback: IResidentCallback<T>?,
        flowOperator: FLOW_OPERATOR = FLOW_OPERATOR.COLLECT_LATEST
    ): Job {
        return scope.launch {
            when(flowOperator){
                FLOW_OPERATOR.DISTINCT_UNTIL_CHANGED -> {
                    // Consecutive equal values are dropped, and collect lets each callback finish
                    // before the next value is handled.
                    suspendFunction(this.coroutineContext)?.distinctUntilChanged()?.collect {
                        iResidentCallback?.onEventCallback(it)
                    }
                }
                FLOW_OPERATOR.COLLECT_LATEST -> {
                    suspendFunction(this.coroutineContext)?.collectLatest {
                        iResidentCallback?.onEventCallback(it)
                    }
                }
            }
        }
    }
}
