/*
 * Flattens a list of parameter descriptors into the passed JSON object. Each item's name becomes a
 * key whose value is an array of the names in its f_paramvalues, and any name listed in otherJson
 * is skipped.
 */
package com.telvalia.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicUtils {
    /**
     * 将参数列表里面的内容封装成前端给的json
     * @param paramsfinally 结果json
     * @param source 参数列表
     * @param otherJson 需要跳过的name
     * @return
     */
    public JSONObject paramsGet(JSONObject paramsfinally, JSONArray source,JSONArray otherJson) {
        for (Object item:source) {
            JSONObject itemObj = (JSONObject) item;
            String name = itemObj.getString("name");
            boolean flag = false;
            //判断是否为同一个name,如果是跳过本次循环
            for (Object sourceItem : otherJson) {
                String sourceName = (String) sourceItem;
                if (name.equals(sourceName)){
                    flag=true;
                    break;
                }
            }
            if(flag) continue;
            // For example, {name:"a", f_paramvalues:[{name:"x"},{name:"y"}]} yields "a":["x","y"].
            // The put sits inside the inner loop, so an item with empty f_paramvalues adds no key,
            // and a repeated name replaces the earlier array.
            JSONArray value = new JSONArray();
            JSONArray f_paramvalues = itemObj.getJSONArray("f_paramvalues");
            for (Object itemChildren : f_paramvalues) {
                JSONObject itemChildrenObj = (JSONObject) itemChildren;
                value.put(itemChildrenObj.getString("name"));
                paramsfinally.put(name,value);
            }
        }
        return paramsfinally;
    }
}
