/*
 * Provides four process-wide coroutine scopes, for the main, immediate main, default and IO
 * dispatchers, each built on first access through Lazy and reused afterwards. Each pairs its
 * dispatcher with a SupervisorJob, so one failing child does not cancel its siblings or the scope.
 */
@file:JvmName("ScopeKt")

package com.taltato.commBase.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 用于获取协程作用域的kotlin文件
 */

private val mainScope: Lazy<CoroutineScope> = lazy { createMainScope() }
private val defaultScope: Lazy<CoroutineScope> = lazy { createDefaultScope() }
private val ioScope: Lazy<CoroutineScope> = lazy { createIoScope() }
private val mainImmediateScope: Lazy<CoroutineScope> = lazy { createMainImmediateScope() }

private fun createMainScope(): CoroutineScope {
  return CoroutineScope(Dispatchers.Main + SupervisorJob())
}

private fun createMainImmediateScope(): CoroutineScope {
  // Main.immediate runs work without redispatching when already on the main thread.
  return CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
}

private fun createDefaultScope(): CoroutineScope {
  return CoroutineScope(Dispatchers.Default + SupervisorJob())
}
private fun createIoScope(): CoroutineScope {
  return CoroutineScope(Dispatchers.IO + SupervisorJob())
}

fun getMainScope() = mainScope.value
fun getMainImmediateScope() = mainImmediateScope.value

fun getDefaultScope() = defaultScope.value
fun getIoScope() = ioScope.value
