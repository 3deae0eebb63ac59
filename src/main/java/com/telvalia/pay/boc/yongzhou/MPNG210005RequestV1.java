/*
 * Request for MPNG210005, answered by MPNG210005ResponseV1. Its Biz bean is the widest of these
 * requests: a reqHead with transTime and version, and a reqBody of string fields plus two lists.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomRequest;

import java.util.List;

import lombok.Data;

/**
 * 交行开放平台的 MPNG210005 请求
 */
public class MPNG210005RequestV1 extends BocomRequest<MPNG210005ResponseV1> {

    @Override
    public Class<MPNG210005ResponseV1> getResponseClass() {
        return MPNG210005ResponseV1.class;
    }

    @Data
    public static class MPNG210005RequestV1Biz {
        private ReqHead reqHead;
        private ReqBody reqBody;

        @Data
        public static class ReqHead {
            private String transTime;
            private String version;
        }

        @Data
        public static class ReqBody {
            private String validPeriod;
            private String tranScene;
            private String ip;
            private String merPtcId;
            private String merTradeTime;
            private String notifyUrl;
            private String merTradeDate;
            private String partnerId;
            private String payMerTranNo;
            private String merMemo;
            private String subAppId;
            /**
             * Amounts are Strings here too; totalAmount and noDsctAmount are separate fields, and
             * nothing in this bean ties one to the other.
             */
            private String totalAmount;
            private String subOpenId;
            private String location;
            private String currency;
            private String tranContent;
            private String noDsctAmount;
            private String disablePayChannels;
            private String jumpUrl;
            private String shopId;
            /**
             * Each RoyaltyInfo entry pairs an amount with a serialNo; RequireFields wraps one
             * requireField string per entry, as in MPNG020702.
             */
            private List<RoyaltyInfo> royaltyInfo;
            private List<RequireFields> requireFields;

            @Data
            public static class RoyaltyInfo {
                private String amount;
                private String serialNo;
            }

            @Data
            public static class RequireFields {
                private String requireField;
            }
        }
    }
}
