select * from t_template_push
where {condition}
