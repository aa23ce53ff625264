create table notes (id int primary key, text varchar(1000))
