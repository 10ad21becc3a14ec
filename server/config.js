// Settings shared by index.js and seed/seed.js.
const port = 1337;
module.exports = {
  port,
  appId: 'YOUR_PARSE_PROD_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_PROD_CLIENT_KEY',
  masterKey: process.env.QRIDE_PARSE_MASTER_KEY || 'qride-local-master-key',
  databaseURI: process.env.QRIDE_DATABASE_URI || 'postgres://qride:qride@127.0.0.1:5432/qride',
  serverURL: `http://127.0.0.1:${port}/parse`,
};
