merge into sys_version (database, version) key (database) values (:database, :version)
