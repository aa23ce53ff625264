select version from sys_version where database = :database
