/*
 * Request for MPNG020703, paired with MPNG020703ResponseV1. The Biz bean holds a reqHead with
 * transTime and version, and a reqBody of six strings, among them refundMerTranNo and
 * merRefundDate; it carries no amount field.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomRequest;

import lombok.Data;

/**
 * 交行开放平台的 MPNG020703 请求
 */
public class MPNG020703RequestV1 extends BocomRequest<MPNG020703ResponseV1> {

    @Override
    public Class<MPNG020703ResponseV1> getResponseClass() {
        return MPNG020703ResponseV1.class;
    }

    @Data
    public static class MPNG020703RequestV1Biz {
        private ReqHead reqHead;
        private ReqBody reqBody;

        @Data
        public static class ReqHead {
            private String transTime;
            private String version;
        }

        @Data
        public static class ReqBody {
            private String partnerId;
            private String tranScene;
            private String refundMerTranNo;
            private String merPtcId;
            private String merRefundDate;
            private String sysOrderNo;
        }
    }
}
