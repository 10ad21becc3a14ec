// The app's Parse Server on this machine: PostgreSQL storage and files on disk (server/files).
// appId and clientKey are the app's Environment.parseApplicationId and parseClientKey; the
// masterKey is for seed/seed.js only.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const config = require('./config');

process.chdir(__dirname);
ParseServer.startApp({
  appId: config.appId,
  clientKey: config.clientKey,
  masterKey: config.masterKey,
  databaseURI: config.databaseURI,
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.basename(config.appId) }),
  serverURL: config.serverURL,
  publicServerURL: config.serverURL,
  mountPath: '/parse',
  host: '127.0.0.1',
  port: config.port,
  logLevel: 'warn',
}).catch((e) => {
  console.error(e);
  process.exit(1);
});
