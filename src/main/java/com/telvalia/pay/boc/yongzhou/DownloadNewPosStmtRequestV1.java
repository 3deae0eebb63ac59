/*
 * Download request for the open-platform SDK; getResponseClass supplies
 * DownloadNewPosStmtResponseV1 as the reply type, and the nested Biz bean carries the four
 * business string fields.
 */
package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomDownloadRequest;

import lombok.Data;

/**
 * 交行开放平台的 DownloadNewPosStmt 请求
 */
public class DownloadNewPosStmtRequestV1 extends BocomDownloadRequest<DownloadNewPosStmtResponseV1> {

    @Override
    public Class<DownloadNewPosStmtResponseV1> getResponseClass() {
        return DownloadNewPosStmtResponseV1.class;
    }

    @Data
    public static class DownloadNewPosStmtRequestV1Biz {
        private String templateNo;
        private String merchCode;
        private String isvNo;
        private String stmtDate;
    }
}
