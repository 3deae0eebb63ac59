package com.jalrotix.proj.wechat.converter;

import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;

/**当 接收到 微信xml内容后，需要将其 转换为 对应得
 * 消息实体对象 ，而 转换器 就是 用来 实现此 功能
 */
public interface MessageConvert {

	/**xml 字符串 转换为 本系统消息对象实体
	 * 转换操作由子类实现
	 * @param xml
	 * @throws Exception 
	 */
	BaseRequestMessage doConvert(String xml) throws Exception;
	
}
