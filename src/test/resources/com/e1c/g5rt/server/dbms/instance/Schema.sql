create table orders (id int primary key, item varchar(100) not null)
