alter table orders add column note varchar(1000)
