/*
 * Routes payment requests to a Spring bean chosen by the flag path segment. channel lowers the
 * first letter of flag to form the bean name and checks the bean against the interface the
 * resource needs. Each resource then passes its JSON body to that bean. Pre-pay, refund,
 * reconciliation file, bank notify, microPay and codePay all share this lookup. The last two are
 * invoked by reflection, since none of the interfaces used here declares them.
 */
package com.telvalia.rs;

import com.telvalia.pay.NotifySuper;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.rs.mapper.WebException;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ContextLoader;

import cn.hutool.core.net.url.UrlQuery;

/**
 * 支付通道的入口：按 flag 找到通道（与订单定时器相同，首字母小写即 bean 名），把请求交给它
 */
@Path("pay/{flag}")
@Component
public class PayService {

	/**
	 * 下单；请求本身放在 request 里（有的通道要取请求方地址）
	 */
	@POST
	@Path("prePay")
	public String prePay(@PathParam("flag") String flag, @Context HttpServletRequest request, String body) {
		return channel(flag, PaySuper.class).prePay(new JSONObject(body).put("request", request));
	}

	/**
	 * 退款，body 为订单（与定时器所见相同）
	 */
	@POST
	@Path("refund")
	public String refund(@PathParam("flag") String flag, String body) {
		return channel(flag, RefundSuper.class).refund(new JSONObject(body));
	}

	@POST
	@Path("recordFile")
	public String recordFile(@PathParam("flag") String flag, String body) {
		// The reconciliation result is turned into text, with null becoming the text null.
		return String.valueOf(channel(flag, RefundSuper.class).getRecordFile(new JSONObject(body)));
	}

	/**
	 * 银行的支付通知（JSON 或表单），f_filiale 取自通知地址
	 */
	@POST
	@Path("notify")
	public String notify(@PathParam("flag") String flag, @QueryParam("f_filiale") String filiale, String body) {
		// A body starting with { after trimming is read as JSON; anything else is read as a UTF-8
		// URL-encoded form, so a=1&b=2 becomes {"a":"1","b":"2"}.
		JSONObject json = body.trim().startsWith("{") ? new JSONObject(body)
				: new JSONObject(UrlQuery.of(body, StandardCharsets.UTF_8).getQueryMap());
		// Overrides any f_filiale in the body; when the query parameter is missing, org.json drops
		// the key instead of storing null.
		json.put("f_filiale", filiale);
		return channel(flag, NotifySuper.class).notifySuccess(json);
	}

	/**
	 * 付款码（microPay）与二维码（codePay）下单，只有有此方法的通道可用
	 */
	@POST
	@Path("{method: microPay|codePay}")
	public String channelPay(@PathParam("flag") String flag, @PathParam("method") String method, String body) throws Exception {
		Object channel = channel(flag, Object.class);
		try {
			// getMethod finds only public methods taking exactly one JSONObject; an exception
			// thrown inside the method arrives wrapped in InvocationTargetException.
			return String.valueOf(channel.getClass().getMethod(method, JSONObject.class).invoke(channel, new JSONObject(body)));
		} catch (NoSuchMethodException e) {
			throw new WebException(500, "此支付通道没有" + method + ": " + flag);
		}
	}

	private static <T> T channel(String flag, Class<T> type) {
		// For example, flag Attachprepay gives the bean name attachprepay.
		String name = Character.toLowerCase(flag.charAt(0)) + flag.substring(1);
		Object bean = ContextLoader.getCurrentWebApplicationContext().containsBean(name)
				? ContextLoader.getCurrentWebApplicationContext().getBean(name) : null;
		// isInstance is also false for null, so a missing bean and a bean of the wrong type get
		// the same 500 reply.
		if (!type.isInstance(bean)) {
			throw new WebException(500, "没有此支付通道: " + flag);
		}
		return type.cast(bean);
	}
}
