CREATE TABLE t_pur_scdatachannel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fconnecterp VARCHAR(50), fisdefault CHAR(1) DEFAULT '0');
