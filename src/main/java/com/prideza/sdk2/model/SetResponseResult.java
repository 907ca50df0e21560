/*
 * Holds the parsed outcome of a SET response: a parse flag, a status, a task sequence, an optional
 * task id and an error message. The no-argument constructor marks a failed parse, and callers fill
 * in errorMsg through the setters. The status constructors mark success with an empty message.
 * isErrorStatus and toString both branch on the parse flag first.
 */
package com.prideza.sdk2.model;

import com.prideza.sdk2.SetResponseStatus;

/**
 * SET 响应的解析结果
 */
public class SetResponseResult {

    /** 解析是否成功, false 则表示解析异常 */
    private boolean parseSuccess;

    /** 状态 */
    private SetResponseStatus status;
    private String taskId;
    private String taskSeq;
    private String errorMsg;

    /**
     * Status, task fields and errorMsg all stay null until set, so toString prints "null" as the
     * message unless setErrorMsg is called.
     */
    public SetResponseResult() {
        parseSuccess = false;
    }

    public SetResponseResult(SetResponseStatus status, String taskSeq) {
        // Passes a null taskId, which toString shows as "无".
        this(status, taskSeq, null);
    }

    public SetResponseResult(SetResponseStatus status, String taskSeq, String taskId) {
        this.status = status;
        this.taskSeq = taskSeq;
        this.taskId = taskId;

        this.parseSuccess = true;
        this.errorMsg = "";
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public SetResponseStatus getStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskSeq() {
        return taskSeq;
    }

    /**
     * Returns false whenever parsing failed or no status is set, whatever the status says. Only a
     * successful parse with an error status returns true.
     */
    public boolean isErrorStatus() {
        return parseSuccess && status != null && status.isError();
    }

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    public void setErrorMsg(String msg) {
        errorMsg = msg;
    }

    public void setParseSuccess(boolean parseSuccess) {
        this.parseSuccess = parseSuccess;
    }

    public void setStatus(SetResponseStatus status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskSeq(String taskSeq) {
        this.taskSeq = taskSeq;
    }

    @Override
    public String toString() {
        if(!parseSuccess) {
            return "SET RESPONSE 解析失败: " + errorMsg;
        } else {
            return String.format("任务序号: %s, taskId: %s, 状态: %s(%s), 是否异常: %s", taskSeq, taskId == null? "无" : taskId, status.getCode(), status.getDescription(), isErrorStatus());
        }
    }
}
