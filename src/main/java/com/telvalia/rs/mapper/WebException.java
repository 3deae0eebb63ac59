/*
 * Aborts a JAX-RS resource with the given HTTP status, putting the message in the response body as
 * UTF-8 plain text.
 */
package com.telvalia.rs.mapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * 以指定的 HTTP 状态和信息应答
 */
public class WebException extends WebApplicationException {

	public WebException(int status, String message) {
		super(message, Response.status(status).entity(message)
				.type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build());
	}
}
