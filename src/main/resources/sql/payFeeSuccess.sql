select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid, s.f_fee_type,
         cast(s.f_collection as varchar(20)) f_collection, convert(varchar(19), s.f_operate_date) f_operate_date
  from t_sellinggas s
  join t_userfiles f on f.f_userfiles_id = s.f_userfiles_id
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null and s.f_state = '有效' and s.f_operate_date >= dateadd(day, -1, getdate())
) t
where {condition}
