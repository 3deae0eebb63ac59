-- 建表（表不存在时），H2 MODE=MSSQLServer

-- 微信与银行订单
create table if not exists t_weixinreturnxml (
    id int identity primary key,
    f_out_trade_no varchar(64),
    f_transaction_id varchar(64),
    f_attach varchar(4000),
    f_openid varchar(64),
    f_total_fee varchar(20),
    f_time_end varchar(20),
    f_order_state varchar(20),
    f_order_type varchar(20),
    flag varchar(64),
    f_filiale varchar(64),
    f_userfiles_id varchar(64),
    f_orgid varchar(64),
    f_trade_type varchar(20),
    f_feetype varchar(20),
    f_mch_id varchar(64),
    f_bank_type varchar(32),
    f_cash_fee varchar(20),
    f_refund_id varchar(64),
    f_send_time varchar(20),
    f_trdate varchar(20),
    f_mend_record varchar(4000),
    f_judge_count int,
    f_next_inquiry_time datetime,
    transaction_id varchar(64),
    total_fee varchar(20),
    time_end varchar(20)
);

-- 关键字自动回复
create table if not exists t_keywordreply (
    id int identity primary key,
    f_keyword varchar(200),
    f_type varchar(20),
    f_autoreply_info varchar(2000),
    f_match_mode varchar(20),
    f_state varchar(20)
);

-- 扫描带参数二维码关注的记录
create table if not exists t_followinfo (
    id int identity primary key,
    f_openid varchar(64),
    f_scene_key varchar(200),
    f_follow_time datetime
);

-- 收费记录
create table if not exists t_sellinggas (
    id int identity primary key,
    f_userfiles_id varchar(64),
    f_userinfo_id varchar(64),
    f_collection decimal(12, 2),
    f_transaction_id varchar(64),
    f_out_trade_no varchar(64),
    f_fee_type varchar(20),
    f_payment varchar(20),
    f_operate_date datetime,
    f_state varchar(20),
    f_charge_state varchar(20),
    f_orgid varchar(64),
    f_orgstr varchar(200),
    f_filialeids varchar(64),
    f_filiale varchar(64)
);
