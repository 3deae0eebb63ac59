/*
 * Sends WeChat template messages in batches for gas-billing events. Each job finds the templates
 * for its message title in t_template, or the enabled balance settings in t_branch_push, or a
 * template id in the WeChat config. It passes each company's template id, a named data query, a
 * filter and a push request to push or pushCreate. Those two methods load the template's key/value
 * expressions, stop if any non-url value is blank, and call msgpushDate to build the push rows,
 * tagged with a new random push number. Only then do they point the push request at that number
 * and call msgPush, so the send covers just this run's rows.
 */
package com.telvalia.weixin.timer.msgpush;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.telvalia.rs.WeiXinService;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.WxSign;
import com.telvalia.weixin.Config;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 存放一堆消息推送事件
 */
@Transactional
@Component
@EnableScheduling
@Lazy(false)
public class MessagePush {
    private static final Logger log = LoggerFactory.getLogger(MessagePush.class);

    /**
     * Runs the raw SQL strings against t_template, t_template_expression and t_branch_push and
     * returns the rows as a JSONArray of JSONObjects.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * push and pushCreate call this service in a fixed order: getMsgPushItem builds the message
     * item, msgpushDate generates rows and returns their count as text, and msgPush sends.
     */
    @Autowired
    private WeiXinService weiXinService;

    /* -----------------------------------------------普通用户------------------------------------------------------ */

    /**
     * 余额不足提醒,在用户余额不足时候推送
     */
    public void balanceRemind() {
        log.debug("余额不足推送");
        JSONObject sqlParams = new JSONObject();
        // 1=1 leaves the condition without a company filter, unlike the title-based jobs that
        // filter by the template's org id.
        sqlParams.put("condition", "1=1");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());
        // The filiale comes from the single global WeChat config rather than from a t_template
        // row's f_orgname.
        pushParams.put("filiale", Config.wechatConfig.getString("filiale"));

        // The template id is not passed directly: pushCreate reads it from the WeChat config under
        // templateId2 and checks the template row and placeholder count before generating rows.
        pushCreate("templateId2", "balanceRemind", sqlParams, "余额提醒", pushParams);
    }

    /**
     * 账单催缴提醒
     */
    public void oweUserMsgPush() {
        log.debug("欠费推送");
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '账单催缴提醒'");
            // An empty result means no company has a template with this title, so nothing is
            // pushed; each matching row is treated as one company.
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }
            // sqlParams and pushParams are created fresh per row here, so one company's filter and
            // filiale never carry into the next.
            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_orgid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                JSONObject pushParams = new JSONObject();
                pushParams.put("sql", "getTemplatePush");
                pushParams.put("params", new JSONObject());
                pushParams.put("filiale", filiale);
                // oweUserMsgPush and heatOweUserMsgPush both use the getOweUser query filtered on
                // f_orgid; only the template title and the recorded send type differ.
                push(templateId, "getOweUser", sqlParams, "账单催缴提醒", pushParams);
            }
        } catch (Exception e) {
            // Only failures from the template query or from reading a row land here, since push
            // handles its own errors; the remaining rows are then skipped.
            e.printStackTrace();
        }
    }

    /**
     * 欠费推送（缴费提醒）
     */
    public void heatOweUserMsgPush() {
        log.debug("欠费推送");
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '缴费提醒'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }
            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_orgid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                JSONObject pushParams = new JSONObject();
                pushParams.put("sql", "getTemplatePush");
                pushParams.put("params", new JSONObject());
                pushParams.put("filiale", filiale);
                // Same query name and filter shape as oweUserMsgPush, with this job's template id
                // and send type.
                push(templateId, "getOweUser", sqlParams, "缴费提醒", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 燃气保险到期推送
     */
    public void gasInsureExpire() {
        log.debug("保险到期推送");
        // This pushParams, and its inner params object, is shared by every iteration below: each
        // iteration overwrites filiale and push overwrites params.condition with its own push
        // number, so msgPush always reads the current company's values.
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());

        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '燃气险到期提醒'");

            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                // The filter column is f_filialeid, not f_orgid as in the owe-user jobs, though
                // both take the value from the template's f_orgid.
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                push(templateId, "gasInsureExpire", sqlParams, "保险到期提醒", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 账单提醒
     * 推送上个月账单
     */
    public void billRemind() {
        // 只推送一个月数据
        JSONObject sqlParams = new JSONObject();
        // The window is the whole previous calendar month: lastMonth steps back one month from
        // now, and beginOfMonth and endOfMonth widen that to the month's first and last instants,
        // whatever day the job runs.
        DateTime dateTime = DateUtil.lastMonth();
        DateTime startDate = DateUtil.beginOfMonth(dateTime);
        DateTime endDate = DateUtil.endOfMonth(dateTime);
        log.debug("账单提醒数据时间: {} ~ {}", startDate, endDate);
        // DateTime.toString gives Hutool's default yyyy-MM-dd HH:mm:ss text, which the billRemind
        // query receives as plain strings.
        sqlParams.put("startDate", startDate.toString());
        sqlParams.put("endDate", endDate.toString());

        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());

        // 以公司为单位进行推送，只要是存在模板推送就执行
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '账单提醒'");

            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            // sqlParams is built once above the loop, so startDate and endDate are the same for
            // every company while condition is overwritten per row before push reads it.
            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;

                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");

                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                push(templateId, "billRemind", sqlParams, "账单提醒", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* --------------------------------------------批量推送----------------------------------------------------- */

    /**
     * 批量用户表具余额不足提醒
     * 按启用状态的批量推送配置，推送达到指定余额的用户
     */
    public void branchBalanceRemind() {
        log.debug("批量余额不足提醒推送");
        try {
            // Enabled balance settings are grouped by alias, org and template, and the smallest
            // civil and non-civil base amounts in each group become the thresholds. isnull turns a
            // missing template id into an empty string, which the check below treats as having no
            // template.
            JSONArray branchPushInfo = sqlServer.query("select f_alias,min(f_basics_money) f_basics_money,min(f_noncivil_basics_money) f_noncivil_basics_money,f_orgid, isnull(f_template_id,'') f_template_id from t_branch_push where f_push_type = '余额提醒' " +
                    "and f_state = '启用' group by f_alias,f_orgid,f_template_id");
            if (branchPushInfo.length() <= 0) {
                log.debug("没有需要余额提醒的推送推送结束!!!" + branchPushInfo.length());
                return;
            }
            log.debug("11--->" + branchPushInfo.toString());

            for (Object item : branchPushInfo) {
                JSONObject template = (JSONObject) item;
                log.debug("1221--->" + template.toString());
                // f_alias is used both as the key for the company's config and as the filiale of
                // the push request.
                String filiale = String.valueOf(template.get("f_alias"));
                String orgId = String.valueOf(template.get("f_orgid"));
                String remindMoney = String.valueOf(template.get("f_basics_money"));
                String nonCivilRemindMoney = String.valueOf(template.get("f_noncivil_basics_money"));
                String templateId = String.valueOf(template.get("f_template_id"));
                JSONObject sqlParams = new JSONObject();
                // Here the company is passed as a separate orgId parameter and condition stays
                // 1=1; both thresholds are passed as the text taken from the row.
                sqlParams.put("condition", "1=1");
                sqlParams.put("remindMoney", remindMoney);
                sqlParams.put("nonCivilRemindMoney", nonCivilRemindMoney);
                sqlParams.put("orgId", orgId);

                JSONObject pushParams = new JSONObject();
                try {
                    // Config.getConfig runs before the template check, so a failing lookup throws
                    // even for a company without a template; its result only appears in the log
                    // message.
                    JSONObject wxConfig = Config.getConfig(filiale);
                    if (!"".equals(templateId)) {
                        log.debug("11--->" + templateId);
                        pushParams.put("sql", "getTemplatePush");
                        pushParams.put("params", new JSONObject());
                        pushParams.put("filiale", filiale);

                        // Same balanceRemind query as the balanceRemind job, but through push,
                        // which skips pushCreate's checks on the template row and placeholder
                        // count.
                        push(templateId, "balanceRemind", sqlParams, "余额提醒", pushParams);
                    } else {
                        log.debug("当前公司余额不足提醒推送没有可用推送模板!!!" + wxConfig.toString());
                    }
                } catch (Exception e) {
                    log.debug("余额推送内层出错了: ", e);
                    // The outer catch catches this WebException and leaves the loop, so companies
                    // after a failing config lookup are not processed in this run.
                    throw new WebException(500, e.getMessage());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缴费成功通知
     * method: payFeeSuccess
     */
    public void payFeeSuccess() {
        log.debug("缴费成功推送");
        // As in gasInsureExpire, one pushParams is shared across iterations and updated per
        // company.
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());

        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '缴费成功通知'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // The data query is payFeeSuccess, filtered by f_filialeid set to the template's
                // org id.
                push(templateId, "payFeeSuccess", sqlParams, "缴费成功推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安检隐患推送
     * method: getDefectsDetail
     */
    public void safeCheckDefectsDetail() {
        log.debug("安检隐患推送");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());

        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '燃气隐患整改通知'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // The rows come from the getDefectsDetail query, named differently from this
                // method; the template is found by the title 燃气隐患整改通知.
                push(templateId, "getDefectsDetail", sqlParams, "燃气隐患整改推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 机表抄表推送
     * method: getMachineHandPlan
     */
    public void machineHandPlan() {
        log.debug("机表抄表推送");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '燃气账单已生成提醒'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // The getMachineHandPlan query supplies the rows, while the template comes from
                // the 燃气账单已生成提醒 title.
                push(templateId, "getMachineHandPlan", sqlParams, "机表抄表推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 机表抄表欠费推送
     * method: getMachineOweUser
     */
    public void machineOweUser() {
        log.debug("机表抄表欠费推送");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '燃气欠费提醒'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // Pairs the getMachineOweUser query with the templates titled 燃气欠费提醒.
                push(templateId, "getMachineOweUser", sqlParams, "机表抄表欠费推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 燃气表低电推送
     * method: electricityRemind
     */
    public void electricityRemind() {
        log.debug("燃气表低电推送");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());
        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '电池电量不足通知'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // The electricityRemind query supplies the rows for templates titled 电池电量不足通知.
                push(templateId, "electricityRemind", sqlParams, "燃气表低电推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发票开具成功推送
     * method: invoiceIssuance
     */
    public void invoiceIssuance() {
        log.debug("发票开具成功推送");
        JSONObject pushParams = new JSONObject();
        pushParams.put("sql", "getTemplatePush");
        pushParams.put("params", new JSONObject());

        try {
            // 查询模板机构信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_title = '发票开具成功通知'");
            if (templateInfo.length() == 0) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            for (Object item : templateInfo) {
                JSONObject template = (JSONObject) item;
                JSONObject sqlParams = new JSONObject();
                // 查询参数
                sqlParams.put("condition", "f_filialeid = '" + template.get("f_orgid") + "'");
                // 消息模板ID
                String templateId = String.valueOf(template.get("f_template_id"));
                // 分公司名称
                String filiale = String.valueOf(template.get("f_orgname"));
                // 推送查询参数
                pushParams.put("filiale", filiale);

                // The invoiceIssuance query supplies the rows for templates titled 发票开具成功通知.
                push(templateId, "invoiceIssuance", sqlParams, "发票开具成功推送", pushParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得模板表达式的key
     */
    public static ArrayList<String> getTemplateKeys(String content) {
        ArrayList<String> keys = new ArrayList<>();
        // Group 2 is the key between "{{" and ".DATA}}"; the reluctant (.*?) gives each
        // placeholder on a line its own match.
        String reg = "(\\{\\{)(.*?)(.DATA}})";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(content);
        // Keys are kept in the order found and duplicates are not removed, so a placeholder used
        // twice counts twice in pushCreate's size check.
        while (m.find()) {
            keys.add(m.group(2));
        }
        // 模板内容里没有跳转地址，额外加入url键
        keys.add("url");
        // Example: content holding {{first.DATA}} and {{keyword1.DATA}} gives first and keyword1,
        // plus url, so the list has three keys.
        return keys;
    }

    /**
     * 推送
     */
    public void push(String templateId, String sqlName, JSONObject sqlParams, String sendType, JSONObject pushParams) {
        try {
            log.debug("后台推送任务开始: {}", sqlName);
            // 获得配置里面的模板表达式
            JSONArray templateExpression = sqlServer.query("select * from t_template_expression where f_template_id = '" + templateId + "'");
            // With no expression rows there is nothing to fill the message, so no rows are
            // generated and msgPush is not called.
            if (templateExpression.length() <= 0) {
                log.debug("没有查询到表达式信息, 推送结束!!!");
                return;
            }

            // 检验表达式是否有效
            String url = "";
            // Any blank non-url value stops the whole push, while url may be blank. If several
            // rows have the key url, the last one read sets the link.
            for (int i = 0; i < templateExpression.length(); i++) {
                JSONObject row = templateExpression.getJSONObject(i);
                String value = row.optString("f_value");
                // getString throws when f_key is missing, ending the push through the catch.
                // optString returns an empty string for a missing f_value, which then counts as
                // blank.
                String key = row.getString("f_key");

                // 判断值是否为空值，如果为空值直接不给它推送
                boolean nullValue = !"url".equals(key) && (value == null || "".equals(value));
                if (nullValue) {
                    log.debug("表达式{}的内容为空, 推送结束!!!", key);
                    return;
                }
                // 保存跳转链接
                if ("url".equals(key)) {
                    url = value;
                }
            }

            // The whole expression array is sent as JSON text, and the returned item is passed on
            // as dataStr.
            String msgPushItem = weiXinService.getMsgPushItem(templateExpression.toString());
            log.debug("表达式组织完成: {}", msgPushItem);

            JSONObject params = new JSONObject();
            JSONObject tempInfo = new JSONObject();
            tempInfo.put("f_send_type", sendType);
            tempInfo.put("f_template_id", templateId);
            tempInfo.put("f_url", url);
            // 获得一个随机编号
            String pushNumber = WxSign.getNonceStr();
            // The push number tags the rows msgpushDate generates in this call, and the condition
            // set below limits msgPush to those rows.
            tempInfo.put("f_push_number", pushNumber);
            params.put("sql", sqlName);
            params.put("dataStr", msgPushItem);
            params.put("params", sqlParams);
            params.put("tempInfo", tempInfo);

            log.debug("本次生成推送数据随机编号: {}", pushNumber);

            // msgpushDate must return numeric text, or NumberFormatException reaches the catch and
            // msgPush is skipped. The count is only logged, so zero generated rows still leads to
            // a msgPush call.
            int num = Integer.parseInt(weiXinService.msgpushDate(params.toString()));

            log.debug("本次生成推送数据数量: {}", num);

            // getJSONObject throws if pushParams has no params object; every caller here sets one.
            // The condition is written into the caller's object and replaces the condition from
            // any earlier iteration that shared it.
            JSONObject pushSqlParams = pushParams.getJSONObject("params");
            pushSqlParams.put("condition", "f_push_number = '" + pushNumber + "'");

            // 发起推送任务,传递本次生产推送数据编号
            weiXinService.msgPush(pushParams.toString());

        } catch (Exception e) {
            // Errors are logged with the send type and not rethrown, so the caller's loop goes on
            // to the next company.
            log.error("{}=>定时器报错: ", sendType, e);
        }
    }

    /**
     * 推送, 模板ID从微信配置中按templateKey取得
     */
    public void pushCreate(String templateKey, String sqlName, JSONObject sqlParams, String sendType, JSONObject pushParams) {
        try {
            log.debug("后台推送任务开始: {}", sqlName);

            // If the key is missing from the WeChat config, getString throws and the catch below
            // only logs the error.
            String templateId = Config.wechatConfig.getString(templateKey);
            // 获得配置里面的模板信息
            JSONArray templateInfo = sqlServer.query("select * from t_template where f_template_id = '" + templateId + "'");
            // Exactly one t_template row must match the configured id; none or several ends the
            // push, and only that row's f_data_content is checked below.
            if (templateInfo.length() != 1) {
                log.debug("模板信息数量不正确: {}, 推送结束!!!", templateInfo.length());
                return;
            }

            // 获得配置里面的模板表达式
            JSONArray templateExpression = sqlServer.query("select * from t_template_expression where f_template_id = '" + templateId + "'");
            if (templateExpression.length() <= 0) {
                log.debug("没有查询到表达式信息, 推送结束!!!");
                return;
            }

            // 如果表达式个数和模板表达式数量不匹配，结束本次推送
            ArrayList<String> keys = getTemplateKeys(templateInfo.getJSONObject(0).getString("f_data_content"));
            // Example: a template with two placeholders gives three keys including url, so exactly
            // three expression rows are needed. Only the counts are compared, not the key names,
            // so missing url row fails but a misnamed key with the right count passes.
            if (templateExpression.length() != keys.size()) {
                log.debug("表达式不完整: {}, {}", templateExpression.length(), keys.size());
                return;
            }

            // 检验表达式是否有效
            String url = "";
            // Uses the same blank-value and url rules as push.
            for (int i = 0; i < templateExpression.length(); i++) {
                JSONObject row = templateExpression.getJSONObject(i);
                String value = row.optString("f_value");
                String key = row.getString("f_key");

                // 判断值是否为空值，如果为空值直接不给它推送
                boolean nullValue = !"url".equals(key) && (value == null || "".equals(value));
                if (nullValue) {
                    log.debug("表达式{}的内容为空, 推送结束!!!", key);
                    return;
                }
                // 保存跳转链接
                if ("url".equals(key)) {
                    url = value;
                }
            }

            String msgPushItem = weiXinService.getMsgPushItem(templateExpression.toString());
            log.debug("表达式组织完成: {}", msgPushItem);

            JSONObject params = new JSONObject();
            JSONObject tempInfo = new JSONObject();
            tempInfo.put("f_send_type", sendType);
            tempInfo.put("f_template_id", templateId);
            tempInfo.put("f_url", url);
            // 获得一个随机编号
            String pushNumber = WxSign.getNonceStr();
            tempInfo.put("f_push_number", pushNumber);
            params.put("sql", sqlName);
            params.put("dataStr", msgPushItem);
            params.put("params", sqlParams);
            params.put("tempInfo", tempInfo);

            log.debug("本次生成推送数据随机编号: {}", pushNumber);

            // From here the steps match push: a non-numeric count skips msgPush, and a zero count
            // still sends.
            int num = Integer.parseInt(weiXinService.msgpushDate(params.toString()));

            log.debug("本次生成推送数据数量: {}", num);

            // The condition written here points the caller's push request at this run's push
            // number before msgPush is called.
            JSONObject pushSqlParams = pushParams.getJSONObject("params");
            pushSqlParams.put("condition", "f_push_number = '" + pushNumber + "'");

            // 发起推送任务,传递本次生产推送数据编号
            weiXinService.msgPush(pushParams.toString());

        } catch (Exception e) {
            log.error("{}=>定时器报错: ", sendType, e);
        }
    }
}
