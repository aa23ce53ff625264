create table customers (id int primary key, name varchar(100) not null)
