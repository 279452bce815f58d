package com.renvivex.easiair.protocol;

/**
 * The receiver's notice that it stopped a function; type tells why.
 */
public class CloseBaseResponse extends BaseResponse {

    /**
     * Separate from resultType: it tells why the function stopped.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
