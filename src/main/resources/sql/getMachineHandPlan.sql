select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid, cast(h.f_reading as varchar(20)) f_reading,
         cast(h.f_money as varchar(20)) f_money, convert(varchar(10), h.f_plan_date) f_plan_date
  from t_handplan h
  join t_userfiles f on f.f_userfiles_id = h.f_userfiles_id
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null and h.f_plan_date >= dateadd(day, -1, getdate())
) t
where {condition}
