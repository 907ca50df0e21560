package com.prideza.sdk2;

/**
 * TSPL批量打印回调
 */
public interface TsplBatchListener {
    /**
     * 每完成一个TSPL打印任务时调用
     * @param currentBatch 当前批次
     * @param currentTask 当前任务
     * @param result 当前任务打印结果
     */
    void onSingleTaskComplete(
            int currentBatch,
            int currentTask,
            OrderTracker.OrderPrintResult result
    );

    /**
     * 每批次打印完成时调用
     * @param currentBatch 当前批次
     * @param taskCount 任务数
     */
    void onBatchComplete(
            int currentBatch,
            int taskCount
    );
}
