select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid, f.f_meternumber, cast(f.f_battery as varchar(10)) f_battery
  from t_userfiles f
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null and f.f_battery < 20
) t
where {condition}
