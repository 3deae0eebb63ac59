/*
 * Response for MPNG020701 with only an rspHead of status, code, message and time strings and no
 * body; equality includes BocomResponse's fields.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 交行开放平台的 MPNG020701 应答
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MPNG020701ResponseV1 extends BocomResponse {

    private RspHead rspHead;

    @Data
    public static class RspHead {
        private String responseStatus;
        private String responseCode;
        private String responseMsg;
        private String responseTime;
    }
}
