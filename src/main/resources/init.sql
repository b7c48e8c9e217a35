-- Run at every start once Hibernate has made the schema (applicationContext.xml).
-- The user uid 1 is read first at login; isDel 1 marks a fresh install.
INSERT IGNORE INTO mj_user (uid, email, uname, uType, isDel, isActive, fromType) VALUES (1, 'demo@localhost', 'demo', 0, 1, 1, 0);
-- the data database, where uploaded files are stored as tables (db.* settings)
CREATE DATABASE IF NOT EXISTS mj_data DEFAULT CHARACTER SET utf8mb4;
