@file:JvmName("ScopeKt")

package com.taltato.commBase.utils

import Y6.L_2
import Y6.M_2
import Y6.S0_2
import Y6.a0_2

/**
 * 用于获取协程作用域的kotlin文件
 */

private val mainScope: Lazy<L_2> = lazy { createMainScope() }
/**
 * Each scope is built on first use and shared afterwards. Kotlin's default lazy is synchronized,
 * so concurrent first calls still get one instance.
 */
private val defaultScope: Lazy<L_2> = lazy { createDefaultScope() }
private val ioScope: Lazy<L_2> = lazy { createIoScope() }
private val mainImmediateScope: Lazy<L_2> = lazy { createMainImmediateScope() }

private fun createMainScope(): L_2 {
  return M_2.a(a0_2.a().plus(S0_2.b(null, 1, null)))
}

private fun createMainImmediateScope(): L_2 {
  return M_2.a(a0_2.c().K0().plus(S0_2.b(null, 1, null)))
}

private fun createDefaultScope(): L_2 {
  return M_2.a(a0_2.b().plus(S0_2.b(null, 1, null)))
}
private fun createIoScope(): L_2 {
  return M_2.a(a0_2.c().plus(S0_2.b(null, 1, null)))
}

fun getMainScope() = mainScope.value
fun getMainImmediateScope() = mainImmediateScope.value

fun getDefaultScope() = defaultScope.value
fun getIoScope() = ioScope.value
