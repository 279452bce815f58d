package com.renvivex.easiair.protocol;

/**
 * A reply with a result: 1 is success, other values are failures that may carry a reason.
 */
public class BaseResponse extends Message {

    /**
     * 1 means success, so the default 0 counts as a failure until set.
     */
    private int resultType;

    /**
     * Null when a failure comes with no reason.
     */
    private String failReason;

    public String getFailReason() {
        return failReason;
    }

    public int getResultType() {
        return resultType;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }
}
