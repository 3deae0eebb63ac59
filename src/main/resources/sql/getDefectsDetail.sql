select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, '' f_userfiles_id, u.f_orgid, u.f_filialeid, d.f_defect,
         convert(varchar(10), d.f_check_date) f_check_date
  from t_check_defect d
  join t_userinfo u on u.f_userinfo_id = d.f_userinfo_id
  where u.f_open_id is not null and d.f_state = '未整改'
) t
where {condition}
