alter table orders add column quantity int
