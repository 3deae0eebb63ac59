select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, '' f_userfiles_id, u.f_orgid, u.f_filialeid, i.f_insurance_no,
         convert(varchar(10), i.f_end_date) f_end_date
  from t_insurance i
  join t_userinfo u on u.f_userinfo_id = i.f_userinfo_id
  where u.f_open_id is not null and i.f_end_date between getdate() and dateadd(day, 30, getdate())
) t
where {condition}
