create table if not exists sys_version (database varchar(255) not null primary key, version int not null)
