select * from (
  select u.f_third_id, u.f_open_id, u.f_user_name, u.f_userinfo_id, f.f_userfiles_id, u.f_orgid, u.f_filialeid,
         cast(f.f_balance as varchar(20)) f_balance
  from t_userfiles f
  join t_userinfo u on u.f_userinfo_id = f.f_userinfo_id
  where u.f_open_id is not null
    and ('{orgId}' = '' or u.f_orgid = '{orgId}')
    and f.f_balance < coalesce(case when u.f_user_type = '非民用' then cast(nullif('{nonCivilRemindMoney}', '') as decimal(12, 2))
                                    else cast(nullif('{remindMoney}', '') as decimal(12, 2)) end, f.f_remind_money)
) t
where {condition}
