select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, '' f_userfiles_id, u.f_orgid, u.f_filialeid, o.f_order_type,
         convert(varchar(19), o.f_order_date) f_order_date
  from t_order_center o
  join t_userinfo u on u.f_userinfo_id = o.f_userinfo_id
  where o.id = '{order_id}' and u.f_open_id is not null
) t
