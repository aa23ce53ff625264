create table orders (id int primary key, item varchar(100) not null, note varchar(1000));
create table customers (id int primary key, name varchar(100) not null);
