-- The host's fresh-install rows (run once, when the start creates the tables): the admin user
-- (password "admin", to be changed) holding every role and feature role the module checks, and
-- a random REST API token for it (read it from Ptrx_UserAPIToken).
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'admin') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'admin') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (1, encode(sha256(convert_to('admin', 'UTF8')), 'hex')) ON CONFLICT DO NOTHING;
INSERT INTO Ptrx_UserAPIToken (USER_ID, AUTHTOKEN) VALUES (1, replace(gen_random_uuid()::text, '-', '')) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (NAME) SELECT unnest(ARRAY['Administrator', 'PasswordReset_Remote', 'ManageApplicationList',
  'SelfServicePrivilegeElevationForLinux', 'ExecutePTAProcess', 'ManagePTAProcess', 'ACP_Integration', 'AllUsers',
  'ApplicationGateway', 'AutoLogon', 'HttpsProxyConnection', 'ME_Analytics', 'ME_Integration', 'ME_Log360UEBA',
  'Manage_Artificial_Intelligence', 'Manage_Clusters', 'RemoteSessionRecording', 'Secret_Association',
  'User_Artificial_Intelligence', 'Vulnerability_Integration']) ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), 1);
SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), 1);
SELECT setval(pg_get_serial_sequence('aaaaccount', 'account_id'), 1);
INSERT INTO Ptrx_MailSettings (MAILSERVER) VALUES ('NOTAPPLICABLE'); -- no mail server configured yet
INSERT INTO Ptrx_IntegModule (MODULENAME) VALUES ('MAIL') ON CONFLICT DO NOTHING; -- the mail module (its OAuth app: Ptrx_IntegAppDetails.MODULEID)
-- the RPA apps the host ships under the fixed ids the module knows them by (PAMConstants), not enabled, each with its app token hash and salt
INSERT INTO Ptrx_IntegrationAppDetails (APPID, APPNAME, APPTOKEN, SALT, ISINTEGRATIONENABLED) SELECT id, name, encode(sha512(convert_to(upper(gen_random_uuid()::text), 'UTF8')), 'hex'),
  encode(decode(md5(random()::text), 'hex'), 'base64'), FALSE FROM (VALUES (16, 'Automation Anywhere'), (17, 'Cortex XSOAR')) AS a (id, name) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('ptrx_integrationappdetails', 'appid'), 17);
INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM, ISDEFAULT) VALUES ('Windows', TRUE), ('WindowsDomain', TRUE), ('Linux', TRUE) ON CONFLICT DO NOTHING; -- the host's own resource types
