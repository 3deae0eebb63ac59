/*
 * Holds the fields of a payment query response, each mapped by a fastjson @JSONField annotation to
 * its upper-case wire name, such as Cmdty_Ordr_No. The version and signature algorithm come preset
 * to "2" and "SHA256withRSA", so a fresh instance only needs its order numbers and signature
 * filled in. Beyond getters, setters and toString the class has no logic.
 */
package com.telvalia.pay.icbc.meitan;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 查询响应返回实体
 */
public class PayResultVo {

    /**
     * 版本号 （上传2）
     */
    @JSONField(name  = "VNo")
    private String VNo = "2";

    /**
     * 签名算法（上传SHA256withRSA）
     */
    @JSONField(name  = "Sgn_Algr")
    private String sgnAlgr = "SHA256withRSA";

    /**
     * 商品订单号
     */
    @JSONField(name  = "Cmdty_Ordr_No")
    private String cmdtyOrdrNo;

    /**
     * 支付订单号
     */
    @JSONField(name  = "Py_Ordr_No")
    private String pyOrdrNo;

    /**
     * 商品子订单号
     */
    @JSONField(name  = "Cmdty_Sub_Ordr_No")
    private String cmdtySubOrdrNo;

    /**
     * 支付子订单号
     */
    @JSONField(name  = "Py_Sub_Ordr_No")
    private String pySubOrdrNo;

    /**
     * RSA签名信息
     */
    @JSONField(name  = "SIGN_INF")
    private String signInf;

    public String getVNo() {
        return VNo;
    }

    /**
     * Replaces the preset version "2" that every new instance starts with.
     */
    public void setVNo(String VNo) {
        this.VNo = VNo;
    }

    public String getSgnAlgr() {
        return sgnAlgr;
    }

    /**
     * Replaces the preset algorithm name "SHA256withRSA".
     */
    public void setSgnAlgr(String sgnAlgr) {
        this.sgnAlgr = sgnAlgr;
    }

    public String getCmdtyOrdrNo() {
        return cmdtyOrdrNo;
    }

    public void setCmdtyOrdrNo(String cmdtyOrdrNo) {
        this.cmdtyOrdrNo = cmdtyOrdrNo;
    }

    public String getPyOrdrNo() {
        return pyOrdrNo;
    }

    public void setPyOrdrNo(String pyOrdrNo) {
        this.pyOrdrNo = pyOrdrNo;
    }

    public String getCmdtySubOrdrNo() {
        return cmdtySubOrdrNo;
    }

    public void setCmdtySubOrdrNo(String cmdtySubOrdrNo) {
        this.cmdtySubOrdrNo = cmdtySubOrdrNo;
    }

    public String getPySubOrdrNo() {
        return pySubOrdrNo;
    }

    public void setPySubOrdrNo(String pySubOrdrNo) {
        this.pySubOrdrNo = pySubOrdrNo;
    }

    public String getSignInf() {
        return signInf;
    }

    public void setSignInf(String signInf) {
        this.signInf = signInf;
    }


    /**
     * Prints every field, including the full signature text held in signInf.
     */
    @Override
    public String toString() {
        return "PayResultVo{" +
                "VNo='" + VNo + '\'' +
                ", sgnAlgr='" + sgnAlgr + '\'' +
                ", cmdtyOrdrNo='" + cmdtyOrdrNo + '\'' +
                ", pyOrdrNo='" + pyOrdrNo + '\'' +
                ", cmdtySubOrdrNo='" + cmdtySubOrdrNo + '\'' +
                ", pySubOrdrNo='" + pySubOrdrNo + '\'' +
                ", signInf='" + signInf + '\'' +
                '}';
    }
}
