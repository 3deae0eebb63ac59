select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, '' f_userfiles_id, u.f_orgid, u.f_filialeid, v.f_invoice_no, cast(v.f_money as varchar(20)) f_money,
         convert(varchar(10), v.f_issue_date) f_issue_date
  from t_invoice v
  join t_userinfo u on u.f_userinfo_id = v.f_userinfo_id
  where u.f_open_id is not null and v.f_issue_date >= dateadd(day, -1, getdate())
) t
where {condition}
