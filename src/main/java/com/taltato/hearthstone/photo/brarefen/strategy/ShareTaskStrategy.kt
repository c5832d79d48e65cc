package com.taltato.hearthstone.photo.brarefen.strategy

import android.content.Context
import android.os.Bundle

/**
 * 定义不同组件处理任务的策略接口。
 */
interface ShareTaskStrategy {

    /**
     * 执行任务的方法
     * @param context 上下文
     * @param taskId 任务唯一标识
     */
    suspend fun runTask(context: Context, taskId: String, widgetId: Int, mLocalInfoBundle: Bundle? = null)

    fun updateWidget(context: Context, widgetId: Int)
}
