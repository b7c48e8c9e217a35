-- The older edition's databases on the local MariaDB (DataControllerTest): mojinglocal with the
-- mj_* tables as DataServiceImpl reads them, and excels with the stored sheets; a few rows each.
DROP DATABASE IF EXISTS mojinglocal;
CREATE DATABASE mojinglocal DEFAULT CHARSET utf8;
CREATE TABLE mojinglocal.mj_user (uid INT PRIMARY KEY, email VARCHAR(64), fromType INT, uType INT, password VARCHAR(64), uname VARCHAR(64), cell VARCHAR(20), industry VARCHAR(64), company VARCHAR(64), role VARCHAR(64), ctime INT, expireTime DATETIME, registerTime DATETIME);
CREATE TABLE mojinglocal.mj_project (projectId INT PRIMARY KEY, uid INT, projectName VARCHAR(64), ctime INT, isExcel INT, isDel INT, level INT);
CREATE TABLE mojinglocal.mj_excels (id INT PRIMARY KEY, projectId INT, excelScreenName VARCHAR(64), excelSheetName VARCHAR(64), colNameArr TEXT, ctime INT, isDel INT);
CREATE TABLE mojinglocal.mj_ds (dataSourceId INT PRIMARY KEY, projectId INT, configInfo TEXT, ctime INT, dType INT, isDel INT, isSuccess INT, mapTable TEXT);
CREATE TABLE mojinglocal.mj_backup (id INT PRIMARY KEY, dataSourceId INT, `column` VARCHAR(64), hasRef INT, isDate INT, nick VARCHAR(64), `show` INT, `table` VARCHAR(64), tnick VARCHAR(64), tshow INT, type INT);
CREATE TABLE mojinglocal.mj_board (boardId INT PRIMARY KEY, projectId INT, averagelist TEXT, boardDescribe VARCHAR(64), boardName VARCHAR(64), boardOrder INT, ctime INT, isAutoupdate INT, isBooked INT, isDel INT, needReport INT);
CREATE TABLE mojinglocal.mj_chart (chartId INT PRIMARY KEY, boardId INT, chartName VARCHAR(64), ctime INT, cType INT, remark VARCHAR(64), isDel INT);
CREATE TABLE mojinglocal.mj_chart_json (id INT PRIMARY KEY, chartId INT, json TEXT);
INSERT INTO mojinglocal.mj_user VALUES (7, 'old-edition@upgrade.test', 0, 1, 'e10adc3949ba59abbe56e057f20f883e', 'Old User', '13900000007', 'retail', 'Old Co', 'analyst', 1400000000, '2030-01-01', '2014-05-13');
INSERT INTO mojinglocal.mj_project VALUES (11, 7, 'old sheets', 1400000100, 1, 0, 1), (12, 7, 'old db', 1400000200, 0, 0, 1), (13, 7, 'old deleted', 1400000300, 0, 1, 1);
INSERT INTO mojinglocal.mj_excels VALUES (21, 11, 'sales.xlsx', '11239777183sales', 'city,amount', 1400000110, 0), (22, 11, 'gone.xlsx', 'gone', 'a', 1400000120, 1);
INSERT INTO mojinglocal.mj_ds VALUES (31, 12, 'old-config', 1400000210, 0, 0, 1, NULL);
INSERT INTO mojinglocal.mj_backup VALUES (41, 31, 'amount', 0, 0, 'Amount', 1, 'sales', 'Sales', 1, 2);
INSERT INTO mojinglocal.mj_board VALUES (51, 12, '', 'desc', 'old board', 1, 1400000220, 0, 0, 0, 0);
INSERT INTO mojinglocal.mj_chart VALUES (61, 51, 'old chart', 1400000230, 3, NULL, 0), (62, 51, 'deleted chart', 1400000240, 3, '', 1);
INSERT INTO mojinglocal.mj_chart_json VALUES (71, 61, '[{"dataSourceId":31,"cType":1,"D":["city"]}]'), (72, 62, '[{}]');
DROP DATABASE IF EXISTS excels;
CREATE DATABASE excels DEFAULT CHARSET utf8;
CREATE TABLE excels.upg_old_sales (column0 VARCHAR(20) COMMENT '城市', column1 INT);
INSERT INTO excels.upg_old_sales VALUES ('bj', 10), ('sh', 20);
-- a source server's data-source configs for U8 (rows added by the test)
DROP DATABASE IF EXISTS upg_ds_src;
CREATE DATABASE upg_ds_src DEFAULT CHARSET utf8;
CREATE TABLE upg_ds_src.mj_ds (dataSourceId INT PRIMARY KEY, config_info TEXT, ctime INT, uid INT);
