/*
 * Request for MPNG020702, answered by MPNG020702ResponseV1. Its Biz bean carries a reqHead with
 * transTime and version, and a reqBody of string fields plus a requireFields list.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomRequest;

import java.util.List;

import lombok.Data;

/**
 * 交行开放平台的 MPNG020702 请求
 */
public class MPNG020702RequestV1 extends BocomRequest<MPNG020702ResponseV1> {

    @Override
    public Class<MPNG020702ResponseV1> getResponseClass() {
        return MPNG020702ResponseV1.class;
    }

    @Data
    public static class MPNG020702RequestV1Biz {
        private ReqHead reqHead;
        private ReqBody reqBody;

        @Data
        public static class ReqHead {
            private String transTime;
            private String version;
        }

        @Data
        public static class ReqBody {
            private String merTradeDate;
            private String partnerId;
            private String payMerTranNo;
            private String tranScene;
            private String merPtcId;
            private String sysOrderNo;
            /**
             * Each entry is an object wrapping one requireField string, not a bare string.
             */
            private List<RequireFields> requireFields;

            @Data
            public static class RequireFields {
                private String requireField;
            }
        }
    }
}
