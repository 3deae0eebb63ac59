/*
 * Request for MPNG020701, paired with MPNG020701ResponseV1 through getResponseClass.
 * MPNG020701RequestV1Biz holds the business content, split into a reqHead with transTime and
 * version and a reqBody of plain string fields.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomRequest;

import lombok.Data;

/**
 * 交行开放平台的 MPNG020701 请求
 */
public class MPNG020701RequestV1 extends BocomRequest<MPNG020701ResponseV1> {

    @Override
    public Class<MPNG020701ResponseV1> getResponseClass() {
        return MPNG020701ResponseV1.class;
    }

    @Data
    public static class MPNG020701RequestV1Biz {
        private ReqHead reqHead;
        private ReqBody reqBody;

        @Data
        public static class ReqHead {
            private String transTime;
            private String version;
        }

        @Data
        public static class ReqBody {
            /**
             * Every body field is a String, amount included, so formatting such as decimal places
             * is left to whoever fills the bean.
             */
            private String amount;
            private String tranScene;
            private String merPtcId;
            private String notifyUrl;
            private String merTradeDate;
            private String shopId;
            private String partnerId;
            private String payMerTranNo;
            private String merMemo;
            private String refundMerTranNo;
            private String currency;
            private String merRefundTime;
            private String merRefundDate;
            private String tranContent;
            private String sysOrderNo;
        }
    }
}
