create table orders(id int primary key, customer varchar(20), total decimal(8, 2));
insert into orders values (1, 'o''hara', 120.50), (2, 'globex', 80.00), (3, 'o''hara', 42.00);
