CREATE TABLE IF NOT EXISTS users(user_id INT AUTO_INCREMENT PRIMARY KEY, logon_id VARCHAR(20) UNIQUE, password BINARY(32), name VARCHAR(40), license INT);
INSERT INTO users(logon_id, password, name, license) SELECT 'admin', HASH('SHA-256', 'adminadmin', 10000), 'Admin', 1 WHERE NOT EXISTS(SELECT * FROM users);
CREATE TABLE IF NOT EXISTS pubmed(journal_id INT AUTO_INCREMENT PRIMARY KEY, pmid INT, title VARCHAR(500), author VARCHAR(5000),
  journal VARCHAR(200), pub_year VARCHAR(10), volume VARCHAR(20), issue VARCHAR(20), first_page VARCHAR(20), last_page VARCHAR(20),
  pub_date VARCHAR(40), article VARCHAR(20000), comment VARCHAR(1000), user_name VARCHAR(40), user_id INT, logon_id VARCHAR(20));
CREATE TABLE IF NOT EXISTS attachment(id INT AUTO_INCREMENT PRIMARY KEY, journal_id INT, picture BOOLEAN, type INT, name VARCHAR,
  data BLOB, comment VARCHAR, user_id INT, logon_id VARCHAR);
CREATE TABLE IF NOT EXISTS limits(max_upload INT, max_papers INT, max_users INT);
INSERT INTO limits SELECT 500, 100000, 100 WHERE NOT EXISTS(SELECT * FROM limits);
CREATE TABLE IF NOT EXISTS reagent(reagent_id INT AUTO_INCREMENT PRIMARY KEY, reagent_name VARCHAR, maker VARCHAR, grade VARCHAR,
  product_no VARCHAR, label VARCHAR, storage VARCHAR, sort VARCHAR, status VARCHAR, type VARCHAR, user_name VARCHAR, accept_date INT);
CREATE TABLE IF NOT EXISTS reagent_history(id INT AUTO_INCREMENT PRIMARY KEY, reagent_id INT, user_name VARCHAR, used_date INT, comment VARCHAR);
