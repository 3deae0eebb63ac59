select top 200 *, f_out_trade_no out_trade_no
from t_weixinreturnxml
where f_order_state in ('已下单', '待查询', '退款中')
  and (f_next_inquiry_time is null or f_next_inquiry_time <= '{dateNow}')
order by id
