// Stand-in for the transit feed that BusDataService asks (the real one can't be had here).
// GET <anything>/current/{systemId}/{routes} with routes '|'-separated and URL-encoded answers
// {"results":[{busPin, routeId, isFull, onBreak, locationLat, locationLon}]} for the buses of
// that system on those routes, read from buses.json. Each bus walks its own list of points, one
// point every stepSeconds. Usage: node server.js [port], default 1338, on 127.0.0.1.
const http = require('http');
const path = require('path');
const fs = require('fs');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'buses.json'), 'utf8'));
const port = Number(process.argv[2] || 1338);

function busesAt(systemId, routes, now) {
  const step = Math.floor(now / (data.stepSeconds * 1000));
  return (data.systems[systemId] || [])
    .filter((bus) => routes.includes(bus.routeId))
    .map((bus) => {
      const [lat, lon] = bus.points[step % bus.points.length];
      return { busPin: bus.busPin, routeId: bus.routeId, isFull: bus.isFull, onBreak: bus.onBreak, locationLat: lat, locationLon: lon };
    });
}

http.createServer((request, response) => {
  const match = /\/current\/([^/]+)\/([^/?]*)$/.exec(request.url.split('?')[0]);
  if (request.method !== 'GET' || !match) {
    response.writeHead(404, { 'Content-Type': 'application/json' });
    response.end('{"error":"not found"}');
    return;
  }
  const routes = decodeURIComponent(match[2].replace(/\+/g, ' ')).split('|');
  const results = busesAt(decodeURIComponent(match[1]), routes, Date.now());
  response.writeHead(200, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify({ results }));
}).listen(port, '127.0.0.1', () => console.log(`transit feed stand-in on 127.0.0.1:${port}`));
