package com.taltato.hearthstone.photo.brarefen.strategy;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import kotlin.coroutines.Continuation;

/**
 * 定义不同组件处理任务的策略接口。
 */
public interface ShareTaskStrategy {

    /**
     * 执行任务的方法
     * @param context 上下文
     * @param taskId 任务唯一标识
     */
    Object runTask(Context context, String taskId,int widgetId, @Nullable Bundle mLocalInfoBundle, Continuation continuation);

    void updateWidget(Context context,int widgetId);

    /**
     * 以默认参数调用 runTask：mask 中第 4 位置位时 Bundle 取 null
     */
    abstract class DefaultImpls {
        public static Object runTask$default(ShareTaskStrategy strategy, Context context, String taskId, int widgetId,
                Bundle mLocalInfoBundle, Continuation continuation, int mask, Object handler) {
            // A non-null handler marks a super call with default arguments, which is refused.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: runTask");
            }
            // Only bit 8 is read. For example, mask 8 or 9 passes null, while mask 0 or 7 passes
            // the given Bundle. All other arguments go through unchanged.
            return strategy.runTask(context, taskId, widgetId, (mask & 8) != 0 ? null : mLocalInfoBundle, continuation);
        }
    }
}
