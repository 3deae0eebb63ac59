/*
 * Response for MPNG210005: the usual rspHead status strings and an rspBody with a single
 * tranPackage string, which nothing here parses.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 交行开放平台的 MPNG210005 应答
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MPNG210005ResponseV1 extends BocomResponse {

    private RspHead rspHead;

    private RspBody rspBody;

    @Data
    public static class RspHead {
        private String responseStatus;
        private String responseCode;
        private String responseMsg;
        private String responseTime;
    }

    @Data
    public static class RspBody {
        private String tranPackage;
    }
}
