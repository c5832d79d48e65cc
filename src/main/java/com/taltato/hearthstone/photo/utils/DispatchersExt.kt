/*
 * Shared dispatcher that caps file work at 15 concurrent tasks on the IO pool.
 */
package com.taltato.hearthstone.photo.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// 文件处理线程池
private const val PARALLELISM_COUNT = 15

val fileDispatcherPool: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(PARALLELISM_COUNT)
