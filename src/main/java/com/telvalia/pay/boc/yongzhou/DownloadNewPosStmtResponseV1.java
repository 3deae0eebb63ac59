package com.telvalia.pay.boc.yongzhou;

import com.bocom.api.BocomDownloadResponse;

/**
 * 交行开放平台的对账单下载应答
 */
public class DownloadNewPosStmtResponseV1 extends BocomDownloadResponse {
}
