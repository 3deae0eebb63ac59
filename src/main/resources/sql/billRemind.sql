select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid, cast(b.f_gas as varchar(20)) f_gas,
         cast(b.f_money as varchar(20)) f_money, convert(varchar(10), b.f_bill_date) f_bill_date
  from t_bill b
  join t_userfiles f on f.f_userfiles_id = b.f_userfiles_id
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null and b.f_bill_date between '{startDate}' and '{endDate}'
) t
where {condition}
