select * from t_template_push
where f_send_state = '未推送' and {condition}
