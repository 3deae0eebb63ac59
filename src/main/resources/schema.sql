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
    f_send_time varchar(32),
    f_trdate varchar(20),
    f_mend_record varchar(4000),
    f_judge_count int,
    f_next_inquiry_time datetime,
    f_create_time datetime default current_timestamp,
    f_qrcode_info varchar(500),
    f_userid varchar(64),
    tradeNo varchar(64),
    qrcodetype varchar(20),
    openol_appid varchar(64),
    posid varchar(64),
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

-- 模板消息：模板、模板表达式、待推送的消息
create table if not exists t_template (
    id int identity primary key,
    f_template_id varchar(100),
    f_title varchar(100),
    f_data_content varchar(2000),
    f_example varchar(2000),
    f_orgid varchar(64),
    f_orgname varchar(64)
);

create table if not exists t_template_expression (
    id int identity primary key,
    f_template_id varchar(100),
    f_key varchar(50),
    f_value varchar(500),
    f_mark varchar(20)
);

create table if not exists t_template_push (
    id int identity primary key,
    f_third_id varchar(64),
    f_open_id varchar(64),
    f_user_name varchar(100),
    f_userinfo_id varchar(64),
    f_userfiles_id varchar(64),
    f_template_id varchar(100),
    f_url varchar(500),
    f_data varchar(4000),
    f_send_state varchar(20),
    f_fail_cause varchar(500),
    f_send_date datetime,
    f_send_type varchar(50),
    f_push_number varchar(64)
);

-- 批量推送配置
create table if not exists t_branch_push (
    id int identity primary key,
    f_alias varchar(64),
    f_orgid varchar(64),
    f_push_type varchar(20),
    f_basics_money decimal(12, 2),
    f_noncivil_basics_money decimal(12, 2),
    f_template_id varchar(100),
    f_state varchar(20)
);

-- 用户（f_open_id 为绑定的微信用户）与表具档案
create table if not exists t_userinfo (
    f_userinfo_id varchar(64) primary key,
    f_user_name varchar(100),
    f_open_id varchar(64),
    f_third_id varchar(64),
    f_user_type varchar(20),
    f_address varchar(200),
    f_orgid varchar(64),
    f_filialeid varchar(64)
);

create table if not exists t_userfiles (
    f_userfiles_id varchar(64) primary key,
    f_userinfo_id varchar(64),
    f_meternumber varchar(64),
    f_balance decimal(12, 2),
    f_owe_money decimal(12, 2),
    f_battery int,
    f_remind_money decimal(12, 2)
);

-- 预约
create table if not exists t_order_center (
    id int identity primary key,
    f_userinfo_id varchar(64),
    f_order_type varchar(50),
    f_order_date datetime
);

-- 燃气保险、账单、安检隐患、抄表计划、发票
create table if not exists t_insurance (
    id int identity primary key,
    f_userinfo_id varchar(64),
    f_insurance_no varchar(64),
    f_end_date datetime
);

create table if not exists t_bill (
    id int identity primary key,
    f_userfiles_id varchar(64),
    f_bill_date datetime,
    f_gas decimal(12, 2),
    f_money decimal(12, 2)
);

create table if not exists t_check_defect (
    id int identity primary key,
    f_userinfo_id varchar(64),
    f_defect varchar(200),
    f_check_date datetime,
    f_state varchar(20)
);

create table if not exists t_handplan (
    id int identity primary key,
    f_userfiles_id varchar(64),
    f_plan_date datetime,
    f_reading decimal(12, 2),
    f_money decimal(12, 2),
    f_state varchar(20)
);

create table if not exists t_invoice (
    id int identity primary key,
    f_userinfo_id varchar(64),
    f_invoice_no varchar(64),
    f_money decimal(12, 2),
    f_issue_date datetime
);

-- 银行对账记录
create table if not exists t_bank_payment (
    id int identity primary key,
    f_trade_number varchar(64),
    f_trade_date datetime,
    f_trade_code varchar(64),
    f_organizat_id varchar(64),
    f_total_charge decimal(12, 2),
    f_gas_fee decimal(12, 2),
    f_bank_name varchar(50),
    f_payment varchar(50),
    f_state varchar(20)
);
