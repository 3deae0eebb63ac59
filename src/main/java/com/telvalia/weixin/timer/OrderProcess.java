/*
 * Polls pending WeChat payment records in t_weixinreturnxml and settles each one. run() fetches
 * rows through the "orderQuery" named query and passes each to process(). process() gets a payment
 * result from an external record, from an already received notification, or from a status query on
 * the bean named by the row's flag. On SUCCESS it marks the row 已支付 and calls the payment service
 * matching f_order_type; otherwise it increments f_judge_count and schedules f_next_inquiry_time
 * from delayRules, or closes the row once the rules run out.
 */
package com.telvalia.weixin.timer;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.rs.wechatpay.WxAdjustPayment;
import com.telvalia.rs.wechatpay.WxConstructionPayment;
import com.telvalia.rs.wechatpay.WxOtherPayment;
import com.telvalia.rs.wechatpay.WxPayment;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.ContextLoader;

/**
 * 微信订单执行定时器
 * 
 * 表数据信息保存位置,以及含义
 * t_weixinreturnxml 表中字段 f_judge_count :判断次数,从1开始,每次查询 +1,称为[查询次数]
 * t_weixinreturnxml 表中字段 f_next_inquiry_time : 下次判断时间,为 当次查询时间 + delayRules 配置
 * 
 * delayRules 配置解释: 配置含义为 第X次查询后,延迟当前查询 Y秒/分查询下次.
 * 注意： 
 * 	1.配置规则中 前三次时间单位为[秒] ,第四次开始时间单位为[分钟]
 * 
 * 查询次数大于配置项最大值仍未查到结果,表示这一单无效,自动将订单状态修改为 已无效.
 */
@Component
public class OrderProcess {
	
	/**
	 * Progress messages are logged at debug level; a failed business step at error level.
	 */
	static Logger log=Logger.getLogger(OrderProcess.class);
	
	@Autowired
	private SqlServer sqlServer;
	
	/**
	 * Used by process() only to read the Hibernate dialect, which decides how f_next_inquiry_time
	 * is written.
	 */
	@Autowired
	public SessionFactory sessionFactory;
	
	@Autowired
	private WxPayment wxPayment;
	
	@Autowired
	private WxOtherPayment wxOtherPayment;
	
	@Autowired
	private WxAdjustPayment wxAdjustPayment;
	
	@Autowired
	private WxConstructionPayment wxConstructionPayment;

	
	/**
	 * 配置 key 为 第 X 次判断,即X次查询. 		 value 为 当X 次查询后, 间隔 `?` 秒/分  后继续查询;
	 * 前三次单位:秒
	 * 第四次开始单位:分钟
	 */
	private static Map<Integer,Integer> delayRules = new HashMap<Integer,Integer>();
	static {
		// The map holds 9 entries, so delayRules.size() is 9 and a row is closed when its count
		// reaches 10.
		delayRules.put(1, 20);//第1次 20秒后
		delayRules.put(2, 20);//第二次 20秒后
		delayRules.put(3, 30);//第三次 30秒后
		delayRules.put(4, 10);//第四次 10分钟后
		delayRules.put(5, 30);//第五次 30分钟后
		delayRules.put(6, 60);//第六次 60分钟后
		delayRules.put(7, 180);//第七次 180分钟后
		delayRules.put(8, 360);//第八次 360分钟后
		delayRules.put(9, 720);//第九次 720分钟后
	}
	
	
	private Map<String,PaySuper> paySuper=new HashMap<String,PaySuper>();
	
	@PostConstruct
	public void init(){
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 事务操作：
	 * 		此定时器本身不在事务中运行,每个订单独立处理,
	 * 		处理单个订单异常时不会导致其他订单被回滚.
	 * 
	 * @throws Exception
	 */
	@Transactional(propagation=Propagation.NEVER)
	public void run() throws Exception {
		JSONObject sqlParam = new JSONObject();
		sqlParam.put("dateNow", DateUtil.now());
		
		// The current time goes in as dateNow, so the named query can compare it with each row's
		// f_next_inquiry_time.
		JSONArray query = sqlServer.query("orderQuery",sqlParam);
		
		if(query.length()>0){
			
		
		log.debug("本次处理订单数量:" + query.length());
		
		for (Object o : query) {
			try {
				// Each row runs in its own try block, so a failing order is logged and the loop
				// goes on to the next one.
				process((JSONObject)o);
			} catch (Exception e) {
				log.debug("处理订单系统错误:",e);
			}
		}
		}
	
	}
	
	/**
	 * 处理单个查询订单信息
	 * @param row
	 */
	public void process(JSONObject row){
		String orderType = row.getString("f_order_type"); //拿到订单类型，参看数据库表或者产生订单那个类
		// A JSON null stringifies to "null", so a row with no external record takes the last
		// branch below.
		String mendRecord=String.valueOf((row.get("f_mend_record")));
		log.debug("mendRecord："+mendRecord);
		JSONObject jsonObject=new JSONObject();
		if(!"null".equals(mendRecord) && !"notify".equals(mendRecord)){//外部收费系统，不需要去调用他们支付接口
			// 外部表增加此字段  :  json字符串 
			JSONObject json=new JSONObject(mendRecord);
			jsonObject.put("result_code", "SUCCESS");
			jsonObject.put("trade_state", "SUCCESS");
			jsonObject.put("transaction_id", String.valueOf(json.get("transaction_id")));
			jsonObject.put("total_fee", String.valueOf(PayUtil.yuan2FenInt(json.get("tAmt"))));
			// trdate and trtime are joined with no separator to form time_end.
			String timeEnd=String.valueOf(json.get("trdate"))+json.get("trtime");
			jsonObject.put("time_end", timeEnd);
		}else if("notify".equals(mendRecord)){//已收到回调，直接取记录中的支付结果
			jsonObject.put("result_code", "SUCCESS");
			jsonObject.put("trade_state", "SUCCESS");
			jsonObject.put("transaction_id", row.getString("transaction_id"));
			jsonObject.put("total_fee", row.getString("total_fee"));
			jsonObject.put("time_end", row.getString("time_end"));
		}else{//认为是平台一般订单，去调用各自支付系统订单查询接口
	
			String flag=row.getString("flag");
			// Lowercases only the first character to get a bean name, so "AbcPay" becomes
			// "abcPay"; a flag that already starts lowercase is kept as is.
			flag=Character.isLowerCase(flag.charAt(0))?flag:Character.toLowerCase(flag.charAt(0))+flag.substring(1);
			// Rows in the 退款中 state are checked through the refund status query; all other rows
			// use the payment status query.
			if("退款中".equals(row.getString("f_order_state"))){
				RefundSuper refundSuper = (RefundSuper)ContextLoader.getCurrentWebApplicationContext().getBean(flag);
				jsonObject = new JSONObject(refundSuper.refundOrderStatus(row.toString()));
			}else{
				PaySuper paySuper = (PaySuper)ContextLoader.getCurrentWebApplicationContext().getBean(flag);
				jsonObject = new JSONObject(paySuper.orderStatus(row.toString())); //其实是支付状态的查询，待确认的查询
			}
			
		}
		
		Object id = row.get("id");//记录id
		
		// optString returns an empty string when trade_state is absent, so a missing state counts
		// as not paid.
		if("SUCCESS".equals(jsonObject.optString("trade_state"))) {//支付成功，拿到系统流水号去业务处理
			
			/**
			 * 	1.更收订单状态为已支付
			 * 	2.完成业务数据
			 */
			String transaction_id = String.valueOf(jsonObject.opt("transaction_id"));
			// The order is marked paid before business handling runs; if pay() fails, the state is
			// put back below so the next run handles the order again.
			sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已支付',f_transaction_id = '"+escapeLiteral(transaction_id)+"' where id = '"+id+"'");
			// id, attach and filiale are added so the payment services receive the record key and
			// business context along with the payment result.
			jsonObject.put("id", id);
			jsonObject.put("attach", row.get("f_attach"));
			jsonObject.put("f_filiale", row.get("f_filiale"));
			/**
			 * 业务处理流转。其中更新交易流水号操作无需事务与业务挂钩
			 */
			log.debug("start-"+orderType);
			// Defaults to SUCCESS so the default case, which has no handler, does not trigger the
			// restore below.
			String payResult = "SUCCESS";
			switch (orderType) {//支付成功，则进入各自业务处理
			case "燃气收费"://燃气
				payResult = wxPayment.pay(jsonObject.toString());
				break;
			case "水费"://水
				payResult = wxPayment.pay(jsonObject.toString());
				break;
			case "其他收费"://其他
				payResult = wxOtherPayment.pay(jsonObject.toString());
				break;
			case "调价补差"://调价
				payResult = wxAdjustPayment.pay(jsonObject.toString());
				break;
			case "报装收费"://报装
				payResult = wxConstructionPayment.pay(jsonObject.toString());
				break;
			default: //无该类型，直接改状态
				sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '无处理逻辑' where id = '"+id+"'");
				break;
			}
			// 业务处理失败：订单回到原状态，下次定时器重新处理
			if (!"SUCCESS".equals(payResult)) {
				log.error("订单" + id + "业务处理失败，下次重新处理");
				// Writes back the state the row had when it was read, which undoes the 已支付 update
				// above.
				sqlServer.runSQL("update t_weixinreturnxml set f_order_state = ? where id = ?", row.getString("f_order_state"), id);
			}
			log.debug("end-"+orderType);
			
		} else {//未支付成功
			
			// A row with no count starts at 0, so its first failed check becomes count 1.
			int judge_count = row.optInt("f_judge_count", 0); //原判断次数
			judge_count += 1;	//加1
			
			//超出规则执行次数后,并且订单状态是已下单的
			if(judge_count > delayRules.size() && "已下单".equals(row.getString("f_order_state"))) {
				sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已无效' where id = '"+id+"'");
				return;
			}
			//超出规则执行次数后,并且订单状态是退款中的 . --> 把状态改为不影响当前逻辑的
			if(judge_count > delayRules.size() && "退款中".equals(row.getString("f_order_state"))) {
				sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已支付' where id = '"+id+"'");
				return;
			}
			//待查询的也不认为有效
			if(judge_count > delayRules.size() && "待查询".equals(row.getString("f_order_state"))) {
				sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已无效' where id = '"+id+"'");
				return;
			}
			
			// 计算下次判断时间
			DateTime dateTime;
			// Counts 1 to 3 are delays in seconds and later counts are delays in minutes. For
			// example, count 3 schedules the next check 30 seconds ahead, and count 4 schedules it
			// 10 minutes ahead.
			if(judge_count <= 3) {//前三次单位为秒，之后单位为分钟
				dateTime = DateUtil.offsetSecond(DateUtil.date(), delayRules.get(judge_count));
			}else {
				dateTime = DateUtil.offsetMinute(DateUtil.date(), delayRules.get(judge_count));
			}
			String offDate = DateUtil.formatDateTime(dateTime);
			SessionFactoryImplementor sf = (SessionFactoryImplementor)sessionFactory;
			// The lowercased dialect class name is matched by substring. Oracle needs to_date to
			// turn the formatted text into a date; the other branches store the text as a literal.
			String dialect = sf.getDialect().toString().toLowerCase();
			if(dialect.contains("sqlserver")){
				sqlServer.runSQL("update t_weixinreturnxml set f_judge_count = "+judge_count+",f_next_inquiry_time = '"+ offDate +"' where id = '"+id+"'");
			}else if(dialect.contains("oracle")){
				sqlServer.runSQL("update t_weixinreturnxml set f_judge_count = "+judge_count+",f_next_inquiry_time = to_date('"+offDate+"','yyyy-mm-dd hh24:mi:ss') where id = '"+id+"'");
			}else{
				log.debug("数据库方言匹配异常,请注意!!!");
				sqlServer.runSQL("update t_weixinreturnxml set f_judge_count = "+judge_count+",f_next_inquiry_time = '"+ offDate +"' where id = '"+id+"'");
			}
			 
		}
		
	}


}
