/*
 * Enumerates the ad library's result codes, each pairing a numeric code with a readable
 * description returned by getters. Zero means success; the other codes are grouped by their
 * leading digit into request, network, resource and state errors, with 9000 as the general
 * fallback.
 */
package com.selvario.libad;

public enum ErrDesc {
    ERR_SUCCESS(0, "Success"),

    ERR_NOT_SUPPORT_AD_TYPE(1001, "Not supported ad type"),
    ERR_INVALID_APP(1002, "Unregistered application"),
    ERR_NOT_ENOUGH_AREA(1003, "Not enough layout area"),
    ERR_NO_ASSIGNED_AD(1004, "There is no assigned ad"),

    ERR_CONN_FAIL(2001, "Fail to connect internet"),
    ERR_CONN_TIMEOUT(2002, "Connection timeout"),
    ERR_SOCK_TIMEOUT(2003, "Socket timeout"),
    ERR_NET_STATUS_BAD(2204, "Network status is bad"),

    ERR_RES_NOT_FOUND(3001, "Ad resource not exist"),
    ERR_PARAM_PARSING_FAIL(3002, "Ad param parsing error"),

    ERR_MAX_RETRY(4001, "Could not receive Ad info(after 3 times retry)"),
    ERR_BEFORE_INIT(4002, "Before init MadCenter"),
    ERR_NOT_PREPARED_IMAGES(4003, "Before prepare images"),

    ERR_ETC(9000, "Something is wrong");

    private int code;
    private String desc;

    ErrDesc(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
