/*
 * Maps a printer status code string to a status constant that carries a Chinese description and an
 * error flag. parseByCode normalizes the input and falls back to UNKNOWN.
 */
package com.prideza.sdk2;

public enum SetResponseStatus {
    IDLE("00", "正常", false),
    HEAD_OPEN("01", "开盖", true),
    PRINTING("20", "打印中", false),
    PAPER_JAM("02", "纸张卡纸", true),
    PAPER_JAM_HEAD_OPEN("03", "纸张卡纸并且开盖", true),
    PAPER_OUT("04", "缺纸", true),
    PAPER_OUT_HEAD_OPEN("05", "缺纸并且开盖", true),
    RIBBON_OUT("08", "无碳带", true),
    RIBBON_OUT_HEAD_OPEN("09", "无碳带并且开盖", true),
    RIBBON_OUT_PAPER_JAM("0A", "无碳带并且卡纸", true),
    RIBBON_OUT_PAPER_JAM_HEAD_OPEN("0B", "无碳带、卡纸并且开盖", true),
    RIBBON_OUT_PAPER_OUT("0C", "无碳带并且缺纸", true),
    RIBBON_OUT_PAPER_OUT_HEAD_OPEN("0D", "无碳带、缺纸并且开盖", true),
    PAUSED("10", "暂停", false),
    OTHER_ERROR("80", "其他错误", true),
    UNKNOWN("", "未知状态", true);

    /**
     * Codes are two upper-case hex characters. UNKNOWN alone has an empty code.
     */
    private final String code;
    private final String description;
    private final boolean isError;

    SetResponseStatus(String code, String description, boolean isError) {
        this.code = code;
        this.description = description;
        this.isError = isError;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * False only for IDLE, PRINTING and PAUSED. Every other constant, including UNKNOWN, counts as
     * an error.
     */
    public boolean isError() {
        return isError;
    }

    /**
     * Scans all 16 constants in order. Example: " 0b " is trimmed to "0b", upper-cased to "0B" and
     * matches RIBBON_OUT_PAPER_JAM_HEAD_OPEN. Null or blank input returns UNKNOWN before the loop,
     * and an unlisted code such as "06" also gives UNKNOWN.
     */
    public static SetResponseStatus parseByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return UNKNOWN;
        }
        // 标准化：去空格+转大写
        String normalizedCode = code.trim().toUpperCase();
        // 遍历所有枚举，匹配 code
        for (SetResponseStatus status : SetResponseStatus.values()) {
            if (status.getCode().equals(normalizedCode)) {
                return status;
            }
        }
        // 无匹配项，返回 UNKNOWN
        return UNKNOWN;
    }
}
