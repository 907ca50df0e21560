package com.prideza.sdk2;

/**
 * TSPL批量打印回调
 */
public interface TsplBatchListener {
    /**
     * 每完成一个TSPL打印任务时调用
     * @param completedCount 已打印份数
     * @param totalCount 总份数
     * @param result 当前任务打印结果
     */
    void onSingleTaskComplete(
            int completedCount,
            int totalCount,
            OrderTracker.OrderPrintResult result
    );

    /**
     * 每批次打印完成时调用
     * @param completedCount 已打印份数
     * @param totalCount 总份数
     */
    void onBatchComplete(
            int completedCount,
            int totalCount
    );
}
