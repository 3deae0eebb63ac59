/*
 * Exposes one POST resource under logic that passes the request body unchanged to LogicServer as
 * the logic named weixin_temp_msg_push, and returns the result as text.
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 推送服务：设置 weixinPush 所指的地址，执行模板消息推送的逻辑
 */
@Path("logic")
@Component
public class LogicService {

	@Autowired
	private LogicServer logicServer;

	@POST
	@Path("weixin_temp_msg_push")
	public String weixinTempMsgPush(String params) {
		// String.valueOf turns a null result into the text null.
		return String.valueOf(logicServer.run("weixin_temp_msg_push", params));
	}
}
