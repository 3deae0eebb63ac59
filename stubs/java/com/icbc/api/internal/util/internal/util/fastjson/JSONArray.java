package com.icbc.api.internal.util.internal.util.fastjson;

/**
 * 替代实现（stubs/）：工行 SDK 内带的 fastjson 的 JSONArray，即 com.alibaba.fastjson.JSONArray。
 */
public class JSONArray extends com.alibaba.fastjson.JSONArray {
}
