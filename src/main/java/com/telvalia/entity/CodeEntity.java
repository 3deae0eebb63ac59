/*
 * Plain holder for three URL strings: a general url, a redirect address and the leading part of an
 * address to show directly, each exposed through a getter and setter.
 */
package com.telvalia.entity;

public class CodeEntity {

     private String url;
     public String CODENOTIFY_URL;  //重定向地址
     public String SellUrl;  //需要直接展示的地址-头

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCODENOTIFY_URL() {
        return CODENOTIFY_URL;
    }

    public void setCODENOTIFY_URL(String CODENOTIFY_URL) {
        this.CODENOTIFY_URL = CODENOTIFY_URL;
    }

    public String getSellUrl() {
        return SellUrl;
    }

    public void setSellUrl(String sellUrl) {
        SellUrl = sellUrl;
    }

    @Override
    public String toString() {
        // Delegates to Object's default, so the printed form is the class name and hash code and
        // none of the three URL values appear in it.
        return super.toString();
    }
}
