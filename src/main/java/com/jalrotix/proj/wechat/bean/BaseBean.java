/*
 * Serializable base for WeChat message beans whose toString renders every field as JSON by
 * reflection.
 */
package com.jalrotix.proj.wechat.bean;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 微信消息相关Bean父类
 */
public class BaseBean implements Serializable{

	@Override
	public String toString() {
		// Reflection also picks up the fields of subclasses, so they need no override of their
		// own.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
	}
	
}
