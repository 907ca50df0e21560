/*
 * Immutable record of a print outcome: successCount out of totalCount, plus the elapsed time in
 * durationMs.
 */
package com.zenrato.wyqr.model;

public class PrintResult {
    public final int  successCount;
    public final int  totalCount;
    public final long durationMs;

    public PrintResult(int successCount, int totalCount, long durationMs) {
        this.successCount = successCount;
        this.totalCount   = totalCount;
        this.durationMs   = durationMs;
    }
}
