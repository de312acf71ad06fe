create table customer (id varchar(10) primary key, name varchar(20) not null, sex varchar(2), status varchar(2),
	tags varchar(20), city varchar(20), birthday date, balance decimal(12,2));
insert into customer values ('1', '张三', '1', 'A', '1,2', 'SZ', '1990-05-01', 1234.5),
	('2', '李四', '2', 'B', '2', 'SZ', '1985-12-24', 99), ('3', '王五', '1', 'A', '1', 'GZ', '2000-01-02', 0);
create table dict_item (dict_name varchar(20), code varchar(10), label varchar(20));
insert into dict_item values ('sex', '1', '男'), ('sex', '2', '女'), ('status', 'A', '正常'), ('status', 'B', '冻结'),
	('tag', '1', 'VIP'), ('tag', '2', '新客');
create table audit (id int auto_increment primary key, cust_id varchar(10), action varchar(20));
create table tick (name varchar(10) primary key, n int);
insert into tick values ('job', 0), ('listener', 0);
