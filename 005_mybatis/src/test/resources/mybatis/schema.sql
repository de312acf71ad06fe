create table t_user (id int primary key, name varchar(20) not null, score int, org varchar(20));
insert into t_user values (1, 'a', 10, 'x'), (2, 'b', 60, 'x'), (3, 'c', 70, 'x'), (4, 'd', 80, 'x'), (5, 'e', 90, 'x'), (6, 'f', 95, 'x');
