select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid, cast(f.f_owe_money as varchar(20)) f_owe_money
  from t_userfiles f
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null and f.f_owe_money > 0
) t
where {condition}
